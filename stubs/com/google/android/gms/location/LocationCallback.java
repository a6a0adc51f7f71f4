// Stand-in for fused location's LocationCallback (needs Google Play services on the device):
// receives location results.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
