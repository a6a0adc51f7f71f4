/*
 * Checks the home map inside navigationDrawer: camera following the user, nearby drivers from
 * Conductores_activos, the location-off and permission paths, and setting the origin and
 * destination before asking for a price. GPS fixes are fed through the shadow LocationManager with
 * elapsed times 5 s apart, and addresses come from StreetGeocoder, so each expected text is
 * StreetGeocoder.street of a point. Driver markers are told apart from the origin and destination
 * pins by their tag, which holds the driver's key, while pins have none. Most steps wait with
 * waitUntil, because locations, database reads and geocoding arrive asynchronously.
 */
package com.selvolor.bonanzaclientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The home map with the user and nearby drivers, origin and destination. */
@Config(shadows = StreetGeocoder.class)
public class HomeMapTest extends AppTestBase {

    /**
     * Counts the fixes sent so far, giving each one a later elapsed time.
     */
    private long fixes;

    /** A GPS fix, each a few seconds after the last so the location request's interval lets it through. */
    private void fix(LatLng at) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(at.latitude);
        location.setLongitude(at.longitude);
        // An accuracy of 5 m keeps each fix precise.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // The first fix is stamped at 5 s and the third at 15 s (15,000,000,000 ns), so successive
        // fixes are always 5 s apart.
        location.setElapsedRealtimeNanos(++fixes * 5_000_000_000L);
        shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(location);
    }

    private static Marker driver(GoogleMap map, String key) {
        // Returns null when no marker carries the key, which is how tests check that a driver is
        // off the map.
        return map.getMarkers().stream().filter(m -> key.equals(m.getTag())).findFirst().orElse(null);
    }

    /** The home's "Origen" / "Destino" pins (drivers' markers are tagged). */
    private static List<LatLng> pins(GoogleMap map) {
        // Pins are the untagged markers; driver markers carry their key as tag.
        return map.getMarkers().stream().filter(m -> m.getTag() == null).map(Marker::getPosition).collect(Collectors.toList());
    }

    private static String box(navigationDrawer drawer, int id) {
        // Reads the text of the EditText that is the view of the home fragment's child fragment
        // with this id.
        return ((EditText) home(drawer).getChildFragmentManager().findFragmentById(id).getView()).getText().toString();
    }

    private static void waitForCamera(GoogleMap map, LatLng at) {
        waitUntil("the camera at " + at, () -> map.getCameraPosition().target.equals(at));
    }

    @Test
    public void homeMapFollowsUserAndNearbyDrivers() {
        navigationDrawer drawer = openHome(true);
        GoogleMap map = homeMap(drawer);
        locate("Conductores_activos", "d1", new LatLng(19.6585, -101.1850));
        locate("Conductores_activos", "d2", new LatLng(19.6800, -101.1850));
        fix(CATEDRAL);
        waitForCamera(map, CATEDRAL);
        // The first fix brings the camera to the user at zoom 19.
        assertEquals(19f, map.getCameraPosition().zoom, 0);
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // Once located, the device's messaging token is stored as the only field under
        // tokens/clientes/68.
        assertEquals(Map.of("token", token), read("tokens/clientes/68"));

        waitUntil("driver d1 on the map", () -> driver(map, "d1") != null);
        // d2 is about 2.4 km north of d1 (0.0215 degrees of latitude) and is never shown, so only
        // drivers near the user appear.
        assertNull(driver(map, "d2"));
        locate("Conductores_activos", "d1", new LatLng(19.6590, -101.1840));
        waitUntil("driver d1 moved", () -> {
            // Each check first idles 1.1 s of main looper time, so the queued marker movement can
            // finish before its position is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            LatLng at = driver(map, "d1").getPosition();
            return Math.abs(at.latitude - 19.6590) < 1e-9 && Math.abs(at.longitude + 101.1840) < 1e-9;
        });
        // Removing the driver from Conductores_activos must also remove its marker.
        db("Conductores_activos/d1").removeValue();
        waitUntil("driver d1 gone", () -> driver(map, "d1") == null);
    }

    @Test
    public void driversFollowTheMovingUserAndStopWithTheHome() {
        navigationDrawer drawer = openHome(true);
        GoogleMap map = homeMap(drawer);
        fix(CATEDRAL);
        waitForCamera(map, CATEDRAL);
        locate("Conductores_activos", "d1", new LatLng(19.6605, -101.1850));
        waitUntil("driver d1 on the map", () -> driver(map, "d1") != null);
        // Some 1 km north, d1 is still near the user when it goes on north.
        fix(new LatLng(19.6650, -101.1850));
        // Lets the new fix be handled before d1 moves, so the nearby check is made around the
        // user's new position.
        idle();
        locate("Conductores_activos", "d1", new LatLng(19.6700, -101.1850));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(19.6700, driver(map, "d1").getPosition().latitude, 1e-9);
        fix(ESTADIO);
        // Once the user is at ESTADIO, d1 is no longer near and its marker is removed.
        waitUntil("driver d1 left behind", () -> driver(map, "d1") == null);

        homeScreen.pause().stop().destroy();
        // Destroying the home must unregister every location listener.
        assertTrue(shadowOf(context.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
        locate("Conductores_activos", "d2", new LatLng(19.7255, -101.1600));
        idle();
        // With the home destroyed, a new driver must not reach the map.
        assertNull(driver(map, "d2"));
    }

    @Test
    public void locationButtonBringsCameraBackInOriginMode() {
        navigationDrawer drawer = openHome(true);
        GoogleMap map = homeMap(drawer);
        fix(CATEDRAL);
        waitForCamera(map, CATEDRAL);
        typePlace(drawer, R.id.destino, "Plaza Las Americas");
        // Typing a destination moves the camera there, and the two centre images swap, showing the
        // destination mode.
        waitForCamera(map, PLAZA);
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.imageView5).getVisibility());
        assertEquals(View.GONE, drawer.findViewById(R.id.imageView4).getVisibility());

        // The location button switches back to origin mode, so the next fix both moves the camera
        // and sets the origin.
        drawer.findViewById(R.id.btnLocation).performClick();
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.imageView4).getVisibility());
        assertEquals(View.GONE, drawer.findViewById(R.id.imageView5).getVisibility());
        LatLng moved = new LatLng(19.6570, -101.1850);
        fix(moved);
        waitForCamera(map, moved);
        waitUntil("the origin at the user", () -> box(drawer, R.id.origen).equals(StreetGeocoder.street(moved)));
        // The only remaining pin is the origin at the user.
        assertEquals(List.of(moved), pins(map));
    }

    @Test
    public void locationOffShowsDialogUntilSettingsTurnItOn() {
        // An empty LOCATION_PROVIDERS_ALLOWED means location is off, so the location button shows
        // a dialog instead of moving.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "");
        navigationDrawer drawer = openHome(true);
        GoogleMap map = homeMap(drawer);
        drawer.findViewById(R.id.btnLocation).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Por favor activa tu ubicacion para continuar", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The positive button opens the location settings for a result, and idling lets that start
        // go through.
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(drawer).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps");
        // The result only turns location back on because the provider list already holds "gps";
        // the next fix then moves the camera.
        shadowOf(drawer).receiveResult(settings.intent, 0, null);
        fix(CATEDRAL);
        waitForCamera(map, CATEDRAL);
    }

    @Test
    public void withoutPermissionItIsAskedThenUsed() {
        navigationDrawer drawer = openHome(false);
        GoogleMap map = homeMap(drawer);
        ShadowActivity.PermissionsRequest asked = shadowOf(drawer).getLastRequestedPermission();
        // Only fine location is requested.
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION), List.of(asked.requestedPermissions));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The permission is granted in the shadow first, then the callback is delivered, so the
        // screen sees it as granted when it starts locating.
        drawer.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        fix(CATEDRAL);
        waitForCamera(map, CATEDRAL);
    }

    @Test
    public void cameraStopAndTypedPlacesSetOriginAndDestination() {
        navigationDrawer drawer = openHome(true);
        GoogleMap map = homeMap(drawer);
        LatLng panned = new LatLng(19.6600, -101.1900);
        // Moving the camera by hand ends at the panned target, which becomes the origin and its
        // address.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(panned).zoom(17f).build()));
        waitUntil("the origin from the camera", () -> box(drawer, R.id.origen).equals(StreetGeocoder.street(panned)));
        assertEquals(List.of(panned), pins(map));

        typePlace(drawer, R.id.destino, "Plaza Las Americas");
        waitForCamera(map, PLAZA);
        waitUntil("the destination's address", () -> box(drawer, R.id.destino).equals(StreetGeocoder.street(PLAZA)));
        // Typing a destination replaces the origin pin with a single pin at PLAZA.
        assertEquals(List.of(PLAZA), pins(map));
        LatLng mercado = new LatLng(19.6680, -101.1950);
        // Typing an origin afterwards moves the camera there and leaves a single pin at the new
        // origin.
        typePlace(drawer, R.id.origen, "Mercado Independencia");
        waitForCamera(map, mercado);
        waitUntil("the origin's address", () -> box(drawer, R.id.origen).equals(StreetGeocoder.street(mercado)));
        assertEquals(List.of(mercado), pins(map));

        // The price button passes the last origin and destination, with their geocoded addresses,
        // to detalles_viaje.
        drawer.findViewById(R.id.pedirprecio).performClick();
        waitUntil("the trip details", () -> shadowOf(drawer).peekNextStartedActivity() != null);
        Intent details = shadowOf(drawer).getNextStartedActivity();
        assertEquals(detalles_viaje.class.getName(), details.getComponent().getClassName());
        assertEquals(mercado, new LatLng(details.getDoubleExtra("origin_lat", 0), details.getDoubleExtra("origin_lng", 0)));
        assertEquals(PLAZA, new LatLng(details.getDoubleExtra("destino_lat", 0), details.getDoubleExtra("destino_lng", 0)));
        assertEquals(StreetGeocoder.street(mercado), details.getStringExtra("origen"));
        assertEquals(StreetGeocoder.street(PLAZA), details.getStringExtra("destino"));
    }
}
