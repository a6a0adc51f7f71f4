// Stand-in for the Google Maps SDK's SquareCap (the SDK needs Google Play services on the
// device): a square polyline end.
package com.google.android.gms.maps.model;

public final class SquareCap extends Cap {
}
