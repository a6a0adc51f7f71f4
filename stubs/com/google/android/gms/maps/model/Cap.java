// Stand-in for the Google Maps SDK's Cap (the SDK needs Google Play services on the device):
// the shape drawn at a polyline end.
package com.google.android.gms.maps.model;

public class Cap {
}
