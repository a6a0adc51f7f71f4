/*
 * Requests driving directions between two coordinates from the Google Directions API. The API key
 * comes from the app's string resources. The request goes through the scalars Retrofit client, so
 * the caller receives the raw JSON text and parses it itself.
 */
package com.selvolor.bonanzaclientes.retrofit;

import android.content.Context;

import com.selvolor.bonanzaclientes.R;
import com.google.android.gms.maps.model.LatLng;

import retrofit2.Call;

public class googleAPIprovider {

    private Context context;

    public googleAPIprovider(Context context) {
        this.context = context;
    }

    public Call<String> getDirections(LatLng originlatLng, LatLng destinationlatLng){

        String baseurl = "https://maps.googleapis.com";
        // Coordinates are concatenated with Java's default double formatting; for example,
        // latitude 19.4 and longitude -99.1 become origin=19.4,-99.1.
        String query = "/maps/api/directions/json?mode=driving&" + "transit_routing_preferences=less_driving&" +"origin="+  originlatLng.latitude + "," + originlatLng.longitude + "&" +
                "destination=" + destinationlatLng.latitude + "," + destinationlatLng.longitude + "&" +
                "key="+context.getResources().getString(R.string.google_maps_key);

        // An absolute @Url overrides the base URL, so baseurl passed to the builder only satisfies
        // Retrofit's requirement for one.
        return Retrofitclient.getClient(baseurl).create(IGoogleapi.class).getDirection(baseurl + query);

    }

}
