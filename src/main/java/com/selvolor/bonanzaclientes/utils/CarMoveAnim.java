package com.selvolor.bonanzaclientes.utils;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import com.selvolor.bonanzaclientes.modelos.LatLngInterpolator;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;

/**
 * Moves a driver's marker from its last position to the new one over a short animation, turned
 * toward its heading.
 */
public class CarMoveAnim {

    public static void carAnim(final Marker marker, final LatLng from, final LatLng to) {
        final LatLngInterpolator interpolator = new LatLngInterpolator.LinearFixed();
        if (!from.equals(to)) {
            marker.setRotation((float) SphericalUtil.computeHeading(from, to));
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(1000);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation ->
                marker.setPosition(interpolator.interpolate(animation.getAnimatedFraction(), from, to)));
        animator.start();
    }
}
