package com.selvolor.bonanzaclientes.providers;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

/**
 * GeoFire over one node of the database (active or working drivers), each driver's location
 * stored under its id.
 */
public class GeofireProvider {

    private DatabaseReference mDatabase;
    private GeoFire mGeofire;

    public GeofireProvider(String reference) {
        mDatabase = FirebaseDatabase.getInstance().getReference().child(reference);
        mGeofire = new GeoFire(mDatabase);
    }

    /**
     * The live query of the drivers within radius km of the point.
     */
    public GeoQuery getActiveDrivers(LatLng latLng, double radius) {
        return mGeofire.queryAtLocation(new GeoLocation(latLng.latitude, latLng.longitude), radius);
    }

    /**
     * The driver's stored location; its children "0" and "1" are latitude and longitude.
     */
    public DatabaseReference getDriverLocation(String idDriver) {
        return mDatabase.child(idDriver).child("l");
    }
}
