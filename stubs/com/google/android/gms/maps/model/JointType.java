// Stand-in for the Google Maps SDK's JointType (the SDK needs Google Play services on the
// device): how polyline segments are joined.
package com.google.android.gms.maps.model;

public final class JointType {
    public static final int ROUND = 2;

    private JointType() {
    }
}
