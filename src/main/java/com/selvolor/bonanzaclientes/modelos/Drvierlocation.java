package com.selvolor.bonanzaclientes.modelos;

import com.google.android.gms.maps.model.LatLng;

/**
 * A driver shown on the home map and its last known position.
 */
public class Drvierlocation {
    private String id;
    private LatLng latLng;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public LatLng getLatLng() { return latLng; }
    public void setLatLng(LatLng latLng) { this.latLng = latLng; }
}
