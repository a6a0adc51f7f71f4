/*
 * Draws a route on a map and animates it in a loop from one process-wide instance. animateRoute
 * first tears down any previous run, then adds a light-blue background line and a green foreground
 * line at the route's first point. The first pass grows the foreground along the route, copies it
 * into the background, and then erases it from the start. After that, a second set endlessly fades
 * the full line to green and erases it again. All animators and polylines live in this instance's
 * fields, so each new call replaces the previous route's animation.
 */
package com.selvolor.bonanzaclientes.modelos;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

public class MapAnimator {
    /**
     * Created on the first getInstance call and then reused, so every caller shares the animation
     * state below.
     */
    private static MapAnimator mapAnimator;
    private MapAnimator() {
    }
    public static MapAnimator getInstance() {
        if(mapAnimator == null) {
            mapAnimator = new MapAnimator();
        }
        return mapAnimator;
    }
    private AnimatorSet firstRunAnimSet;
    private AnimatorSet secondLoopRunAnimSet;
    private Polyline backgroundPolyline;
    private Polyline foregroundPolyline;
    private PolylineOptions optionsForeground;
    /**
     * Light blue marks the resting route, and green marks the part being animated.
     */
    final static int LIGHT_BLUE = Color.parseColor("#6AC7F6");
    final static int GREEN = Color.parseColor("#2EC14C");

    //route is a list of coordinates to travel in order
    public void animateRoute(GoogleMap googleMap, List<LatLng> route, Context context) {
        // Briefly shows the number of route points.
        Toast.makeText( context,Integer.toString(route.size()),Toast.LENGTH_LONG).show();
        if (firstRunAnimSet == null) {
            firstRunAnimSet = new AnimatorSet();
        } else {
            //Stop the previous animation before starting a new one
            firstRunAnimSet.removeAllListeners();
            firstRunAnimSet.end();
            firstRunAnimSet.cancel();
            firstRunAnimSet = new AnimatorSet();
        }

        if (secondLoopRunAnimSet == null) {
            secondLoopRunAnimSet = new AnimatorSet();
        } else {
            secondLoopRunAnimSet.removeAllListeners();
            secondLoopRunAnimSet.end();
            secondLoopRunAnimSet.cancel();
            secondLoopRunAnimSet = new AnimatorSet();
        }

        // Removes the previous route's lines from the map before new ones are added.
        if (foregroundPolyline != null) {
            foregroundPolyline.remove();
        }

        if (backgroundPolyline != null) {
            backgroundPolyline.remove();
        }

        // Needs at least one route point, because get(0) throws on an empty list. The background
        // only gets the full path once the forward animation ends.
        backgroundPolyline = googleMap.addPolyline(new PolylineOptions()
                .add(route.get(0))
                .color(LIGHT_BLUE)
                .width(6));
        optionsForeground = new PolylineOptions().add(route.get(0)).color(GREEN).width(6);
        foregroundPolyline = googleMap.addPolyline(optionsForeground);

        // Erases the foreground from its start over 2 s. Each frame rebuilds it from the
        // background, so the removed share grows from 0 % to 100 %.
        final ValueAnimator percentageCompletion = ValueAnimator.ofInt(0, 100);
        percentageCompletion.setDuration(2000);
        percentageCompletion.setInterpolator(new DecelerateInterpolator());
        percentageCompletion.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                List<LatLng> foregroundLatLng = backgroundPolyline.getPoints();
                final int percentageValue = (int) animation.getAnimatedValue();
                // Example: with 50 background points and value 40, 50 × 0.40 = 20 points are
                // cleared from the front. getPoints returns a copy, so the background is
                // unchanged.
                final int pointcount = (int) (foregroundLatLng.size() * (percentageValue / 100.0f));
                foregroundLatLng.subList(0, pointcount).clear();
                foregroundPolyline.setPoints(foregroundLatLng);
            }
        });
        percentageCompletion.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After the shrink, the foreground shows the full route again in light blue.
                foregroundPolyline.setColor(LIGHT_BLUE);
                List<LatLng> foregroundLatLng = backgroundPolyline.getPoints();
                foregroundPolyline.setPoints(foregroundLatLng);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        // Fades the foreground, which the erase step's end listener has just reset to the full
        // route in light blue, to green.
        ValueAnimator colorFade = ValueAnimator.ofObject(new ArgbEvaluator(), LIGHT_BLUE, GREEN);
        colorFade.setInterpolator(new AccelerateInterpolator());
        colorFade.setDuration(1200);
        colorFade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                foregroundPolyline.setColor((Integer) animation.getAnimatedValue());
            }
        });

        // The animator calls setRouteIncreaseForward by name through reflection, so that method
        // must stay public and keep its name. RouteEvaluator blends between consecutive route
        // points, and one vertex is appended per frame rather than per route point.
        ObjectAnimator forwardProgressAnimator = ObjectAnimator
                .ofObject(this, "routeIncreaseForward", new RouteEvaluator(), route.toArray());
        forwardProgressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        forwardProgressAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The background takes the drawn path, which the erase animation then copies from
                // each frame.
                backgroundPolyline.setPoints(foregroundPolyline.getPoints());
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        forwardProgressAnimator.setDuration(1600);

        // The first pass grows the line, then erases it, and its end starts the loop set.
        firstRunAnimSet.playSequentially(forwardProgressAnimator, percentageCompletion);
        firstRunAnimSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                secondLoopRunAnimSet.start();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        // The same erase animator instance is reused here, so its end listener resets the
        // foreground to the full light-blue route on every loop.
        secondLoopRunAnimSet.playSequentially(colorFade, percentageCompletion);
        // A 200 ms pause before each loop pass.
        secondLoopRunAnimSet.setStartDelay(200);
        secondLoopRunAnimSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Restarting from its own end callback makes the loop run until the next
                // animateRoute call removes this listener.
                secondLoopRunAnimSet.start();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        firstRunAnimSet.start();
    }

    //Property setter for "routeIncreaseForward": extends the route forward on the map
    public void setRouteIncreaseForward(LatLng point) {
        // getPoints gives a copy, so the point is added to the copy and written back with
        // setPoints.
        List<LatLng> points = foregroundPolyline.getPoints();
        points.add(point);
        foregroundPolyline.setPoints(points);
    }
}
