/*
 * Checks three map helpers: the custom info window set up by the trip details screen,
 * MapAnimator's route animation, and the LatLngInterpolator variants. The animation test pauses
 * Robolectric's Choreographer and moves the main looper on in 16 ms steps, so animation frames
 * arrive at a fixed rate. It then reads the two polylines MapAnimator adds to see how the route is
 * drawn in, recoloured and looped. The interpolator test uses two points on either side of the
 * 180° meridian to show which variants cross it and which go the long way round.
 */
package com.selvolor.bonanzaclientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.selvolor.bonanzaclientes.modelos.LatLngInterpolator;
import com.selvolor.bonanzaclientes.modelos.MapAnimator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The info window, the route animation and the interpolators. */
public class MapHelpersTest extends AppTestBase {

    private GoogleMap tripDetailsMap() {
        // Opens the trip details screen from Catedral to Plaza Las Americas and returns its map,
        // which already holds the origin and destination markers.
        Intent intent = new Intent(context, detalles_viaje.class)
                .putExtra("origin_lat", 19.656).putExtra("origin_lng", -101.185)
                .putExtra("destino_lat", 19.647).putExtra("destino_lng", -101.165)
                .putExtra("origen", "Catedral").putExtra("destino", "Plaza Las Americas");
        return mapOf(Robolectric.buildActivity(detalles_viaje.class, intent).setup().get(), R.id.map);
    }

    @Test
    public void infoWindowShowsMarkerTitle() {
        GoogleMap map = tripDetailsMap();
        Marker origin = map.getMarkers().stream().filter(m -> "Origen".equals(m.getTitle())).findFirst().get();
        View window = map.getInfoWindowAdapter().getInfoWindow(origin);
        assertEquals("Origen", text(window, R.id.businfo));
        // The info window shows only the marker title, with the arrival line left empty.
        // getInfoContents returns null because the whole window is supplied by getInfoWindow.
        assertEquals("", text(window, R.id.arrivalinfo));
        assertEquals(null, map.getInfoWindowAdapter().getInfoContents(origin));
    }

    /** Lets the animation frames run as on a device: one frame each 16 ms of the device's clock. */
    private static void frames(long ms) {
        // Runs ceil(ms / 16) steps, so 800 ms gives 50 frames.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void routeAnimationDrawsForwardAndKeepsLooping() {
        // With the Choreographer paused, frames fire only as the looper is idled, one every 16 ms.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        GoogleMap map = tripDetailsMap();
        List<LatLng> route = Arrays.asList(new LatLng(19.60, -101.20), new LatLng(19.61, -101.19),
                new LatLng(19.62, -101.18), new LatLng(19.63, -101.17));
        int before = map.getPolylines().size();
        MapAnimator.getInstance().animateRoute(map, route, context);
        List<Polyline> lines = map.getPolylines();
        // animateRoute adds exactly two polylines, the background first and then the foreground on
        // top.
        assertEquals(before + 2, lines.size());
        Polyline background = lines.get(lines.size() - 2);
        Polyline foreground = lines.get(lines.size() - 1);
        assertEquals(0xFF6AC7F6, background.getColor());
        assertEquals(0xFF2EC14C, foreground.getColor());

        frames(800);
        // Records how much the foreground has drawn at 800 ms. By 1700 ms the background must hold
        // more points and span the whole route from the first point to the last.
        int halfway = foreground.getPoints().size();
        frames(900);
        List<LatLng> drawn = background.getPoints();
        assertTrue(drawn.size() > halfway);
        assertEquals(route.get(0), drawn.get(0));
        assertEquals(route.get(3), drawn.get(drawn.size() - 1));

        frames(2100);
        // At 3800 ms in total, the foreground has taken on the background's colour.
        assertEquals(0xFF6AC7F6, foreground.getColor());
        for (int cycle = 0; cycle < 2; cycle++) {
            frames(800);
            // Each later cycle, 800 ms in, the foreground colour differs from the background
            // again, so the animation keeps repeating.
            assertNotEquals("the loop fades the colour again", 0xFF6AC7F6, foreground.getColor());
            frames(2600);
        }

        // A new route replaces the old one.
        MapAnimator.getInstance().animateRoute(map, route.subList(0, 2), context);
        assertTrue(!map.getPolylines().contains(foreground));
    }

    @Test
    public void interpolatorsStepBetweenPoints() {
        LatLng a = new LatLng(10, 170);
        LatLng b = new LatLng(20, -170);
        LatLng linear = new LatLngInterpolator.Linear().interpolate(0.5f, a, b);
        assertEquals(15, linear.latitude, 1e-9);
        // Linear averages the longitudes directly, (170 + -170) / 2 = 0, so it goes the long way
        // round instead of across 180°.
        assertEquals(0, linear.longitude, 1e-9);
        LatLng fixed = new LatLngInterpolator.LinearFixed().interpolate(0.25f, a, b);
        assertEquals(12.5, fixed.latitude, 1e-9);
        // LinearFixed crosses 180° by the short way: 170 + 0.25 × 20 = 175, while latitude moves
        // linearly from 10 to 12.5.
        assertEquals(175, fixed.longitude, 1e-9);
        LatLng spherical = new LatLngInterpolator.Spherical().interpolate(0.5f, a, b);
        // Spherical takes the great-circle path, so its midpoint lies near the 180° meridian.
        assertTrue(Math.abs(spherical.longitude) > 179);
        assertEquals(b.latitude, new LatLngInterpolator.Spherical().interpolate(1f, a, b).latitude, 1e-6);
        // When both ends are the same point, Spherical returns that very instance.
        assertSame(a, new LatLngInterpolator.Spherical().interpolate(0.5f, a, a));
    }
}
