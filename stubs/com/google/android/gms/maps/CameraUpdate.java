// Stand-in for the Google Maps SDK's CameraUpdate (the SDK needs Google Play services on the
// device): a camera move, either to a position or to the centre of some bounds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLngBounds bounds;

    CameraUpdate(CameraPosition position, LatLngBounds bounds) {
        this.position = position;
        this.bounds = bounds;
    }

    /** The camera after this move from current; bounds keep the zoom (there is no screen to fit). */
    CameraPosition applyTo(CameraPosition current) {
        if (position != null) return position;
        return CameraPosition.builder().target(bounds.getCenter()).zoom(current.zoom).build();
    }
}
