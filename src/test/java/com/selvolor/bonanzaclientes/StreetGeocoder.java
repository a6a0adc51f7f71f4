package com.selvolor.bonanzaclientes;

import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Locale;

/**
 * The device's geocoder for tests whose screens make their own Geocoder (Robolectric's answers
 * only a Geocoder a test holds): every point answers with a street line of its coordinates.
 */
@Implements(Geocoder.class)
public class StreetGeocoder {

    static String street(LatLng at) {
        return String.format(Locale.US, "Calle %.5f %.5f", at.latitude, at.longitude);
    }

    @Implementation
    protected List<Address> getFromLocation(double lat, double lng, int max) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, street(new LatLng(lat, lng)));
        return List.of(address);
    }
}
