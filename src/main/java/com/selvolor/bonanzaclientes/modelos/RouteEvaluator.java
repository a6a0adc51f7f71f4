/*
 * Blends two coordinates linearly in degrees for the route animator.
 */
package com.selvolor.bonanzaclientes.modelos;

import android.animation.TypeEvaluator;

import com.google.android.gms.maps.model.LatLng;

public class RouteEvaluator  implements TypeEvaluator<LatLng> {
    @Override
    public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
        // Example: latitudes 0 and 10 at fraction 0.5 give (10 − 0) × 0.5 + 0 = 5. Longitude is
        // blended the same way.
        final double endLat = (endValue.latitude - startValue.latitude) * fraction + startValue.latitude;
        final double endLng = (endValue.longitude - startValue.longitude) * fraction + startValue.longitude;

        return new LatLng(endLat, endLng);
    }

}
