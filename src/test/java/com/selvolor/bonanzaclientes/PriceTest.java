/*
 * Drives the home screen's price and request-driver buttons under Robolectric and checks which
 * screen each trip leads to and what that screen shows. homeWithTrip fills origin and destination
 * and waits for the map to settle on each place. pressAndOpen clicks a button, checks that the
 * button is disabled while the next screen is pending, and then opens that screen. The tests use
 * these helpers and then check fares, map outlines, markers, intent extras and which activities
 * finish. The rates written before each test are the inputs behind every expected fare string.
 */
package com.selvolor.bonanzaclientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

/** The price by zone (detalles_viaje / nohemosllegado) and requesting a driver. */
public class PriceTest extends AppTestBase {

    /**
     * First vertex of the inner zone. assertZoneOutline expects the grey polyline to both start
     * and end at this point, so it must match the first point of the zone data.
     */
    private static final LatLng ZONE_START = new LatLng(19.641216, -101.198628);

    @Before
    public void rates() {
        // Runs before every test, so every expected fare in this class ("$53.1", "$73.0", "$89.2",
        // "$297.7", "$25.5") is computed from these same rates. Changing any value changes those
        // strings.
        db("info").setValue(Map.of("km", 10, "min", 2, "banderaso", 15, "km_geocerca2", 9, "km_fgeocerca", 11));
    }

    /** Opens the home and types origin and destination into its boxes. */
    private navigationDrawer homeWithTrip(String origin, LatLng from, String destination, LatLng to) {
        navigationDrawer drawer = openHome(true);
        GoogleMap map = homeMap(drawer);
        typePlace(drawer, R.id.origen, origin);
        // Each wait holds until the camera is centred on the place just typed. The next step
        // therefore starts only after that place has been turned into coordinates.
        waitUntil("the origin", () -> map.getCameraPosition().target.equals(from));
        typePlace(drawer, R.id.destino, destination);
        waitUntil("the destination", () -> map.getCameraPosition().target.equals(to));
        return drawer;
    }

    private static <T extends android.app.Activity> T pressAndOpen(navigationDrawer drawer, int button, Class<T> type) {
        drawer.findViewById(button).performClick();
        // Checked right after the click, before the next screen exists, so it asserts that the
        // button stays disabled while the request is pending.
        assertFalse(drawer.findViewById(button).isEnabled());
        // Peeking leaves the intent in place, so openNext can still take it.
        waitUntil("the next screen", () -> shadowOf(drawer).peekNextStartedActivity() != null);
        return openNext(drawer, type);
    }

    private static Marker markerAt(GoogleMap map, LatLng at, String title) {
        // Position and title must both match. The first match wins, and the result is null rather
        // than an exception when no marker matches, which is why callers compare it with null.
        return map.getMarkers().stream().filter(m -> m.getPosition().equals(at) && title.equals(m.getTitle())).findFirst().orElse(null);
    }

    /** The grey zone outline: the inner zone's 34 points closed by its first one. */
    private static void assertZoneOutline(GoogleMap map) {
        // The outline is drawn after the map loads, so the test polls until a grey polyline exists
        // before reading its points.
        waitUntil("the zone outline", () -> map.getPolylines().stream().anyMatch(p -> p.getColor() == Color.GRAY));
        List<LatLng> outline = map.getPolylines().stream().filter(p -> p.getColor() == Color.GRAY).findFirst().get().getPoints();
        assertEquals(35, outline.size());
        assertEquals(ZONE_START, outline.get(0));
        assertEquals(ZONE_START, outline.get(34));
    }

    private static String fare(detalles_viaje details) {
        // The fare text starts empty and is filled later, so an empty string here means "not
        // computed yet".
        waitUntil("the fare", () -> !text(details, R.id.textViewDistancia).isEmpty());
        return text(details, R.id.textViewDistancia);
    }

    @Test
    public void priceInsideZoneShowsDetailsAndRequestNowHandsOn() {
        // A trip from Catedral to Plaza Las Americas leads to detalles_viaje rather than
        // nohemosllegado.
        navigationDrawer drawer = homeWithTrip("Catedral", CATEDRAL, "Plaza Las Americas", PLAZA);
        detalles_viaje details = pressAndOpen(drawer, R.id.pedirprecio, detalles_viaje.class);
        assertEquals("$53.1", fare(details));
        assertEquals("7min", text(details, R.id.textViewtime));
        assertEquals("Catedral", text(details, R.id.textVieworigen));
        assertEquals("Plaza Las Americas", text(details, R.id.textViewdestino));
        GoogleMap map = mapOf(details, R.id.map);
        assertZoneOutline(map);
        // The blue polyline is the route. It arrives separately from the grey outline, so it has
        // its own wait.
        waitUntil("the route", () -> map.getPolylines().stream().anyMatch(p -> p.getColor() == Color.BLUE));
        Marker origin = markerAt(map, CATEDRAL, "Origen");
        // The info window adapter renders the marker title into businfo, so the origin marker's
        // window reads "Origen".
        assertEquals("Origen", text(map.getInfoWindowAdapter().getInfoWindow(origin), R.id.businfo));
        assertTrue(map.getMarkers().stream().anyMatch(m -> m.getPosition().equals(PLAZA) && m.getIcon().getResourceId() == R.drawable.destino2));

        // Request now hands the trip to RequestdriverActivity with the destination name and
        // geocercacheck set to true, and closes the details screen.
        details.findViewById(R.id.Requestnow).performClick();
        Intent request = shadowOf(details).getNextStartedActivity();
        assertEquals(RequestdriverActivity.class.getName(), request.getComponent().getClassName());
        assertEquals("Plaza Las Americas", request.getStringExtra("destino"));
        assertTrue(request.getBooleanExtra("geocercacheck", false));
        assertTrue(details.isFinishing());
        // Returning the details result to the home screen makes the home screen finish as well.
        returnResult(drawer, details);
        assertTrue(drawer.isFinishing());
    }

    @Test
    public void fareFollowsTheZonesOfOriginAndDestination() {
        // Each row is {origin, destination}, and fares[i] is the expected price for trips[i].
        // Estadio to Catedral and its reverse expect different prices, so the fare depends on
        // which end is the origin.
        LatLng[][] trips = {{ESTADIO, CATEDRAL}, {CATEDRAL, ESTADIO}, {AEROPUERTO, CATEDRAL}};
        String[] fares = {"$73.0", "$89.2", "$297.7"};
        for (int i = 0; i < trips.length; i++) {
            // Builds detalles_viaje directly from the four coordinate extras, skipping the home
            // screen, so only the fare computation is exercised.
            Intent intent = new Intent(context, detalles_viaje.class)
                    .putExtra("origin_lat", trips[i][0].latitude).putExtra("origin_lng", trips[i][0].longitude)
                    .putExtra("destino_lat", trips[i][1].latitude).putExtra("destino_lng", trips[i][1].longitude);
            assertEquals(fares[i], fare(Robolectric.buildActivity(detalles_viaje.class, intent).setup().get()));
        }
    }

    @Test
    public void priceOutsideZoneShowsOutlineThenHomeButtonsWorkAgain() {
        // An origin at the airport leads to nohemosllegado instead of detalles_viaje.
        navigationDrawer drawer = homeWithTrip("Aeropuerto", AEROPUERTO, "Catedral", CATEDRAL);
        nohemosllegado outside = pressAndOpen(drawer, R.id.pedirprecio, nohemosllegado.class);
        GoogleMap map = mapOf(outside, R.id.map);
        assertZoneOutline(map);
        assertTrue(markerAt(map, AEROPUERTO, "Origen") != null);

        // The back circle closes the outside screen. Once its result reaches the home screen, both
        // home buttons must be enabled again, and the second pressAndOpen proves this by opening
        // another nohemosllegado.
        outside.findViewById(R.id.circleback).performClick();
        assertTrue(outside.isFinishing());
        returnResult(drawer, outside);
        assertTrue(drawer.findViewById(R.id.btnRequestdriver).isEnabled());
        pressAndOpen(drawer, R.id.pedirprecio, nohemosllegado.class);
    }

    @Test
    public void zonesWithoutPointsHoldNoPlace() {
        navigationDrawer drawer = homeWithTrip("Catedral", CATEDRAL, "Plaza Las Americas", PLAZA);
        // With the zone points removed, the same Catedral trip that opened detalles_viaje now
        // opens nohemosllegado, and the grey outline has no points.
        withoutZonePoints(() -> {
            GoogleMap map = mapOf(pressAndOpen(drawer, R.id.pedirprecio, nohemosllegado.class), R.id.map);
            waitUntil("the empty outline", () -> map.getPolylines().stream().anyMatch(p -> p.getColor() == Color.GRAY));
            assertTrue(map.getPolylines().get(0).getPoints().isEmpty());
            Intent intent = new Intent(context, detalles_viaje.class)
                    .putExtra("origin_lat", CATEDRAL.latitude).putExtra("origin_lng", CATEDRAL.longitude)
                    .putExtra("destino_lat", PLAZA.latitude).putExtra("destino_lng", PLAZA.longitude);
            // The same trip priced without zone points gives a different fare from "$53.1".
            assertEquals("$25.5", fare(Robolectric.buildActivity(detalles_viaje.class, intent).setup().get()));
        });
    }

    @Test
    public void failedZoneRequestIsToldAndTheButtonWorksAgain() {
        navigationDrawer drawer = homeWithTrip("Catedral", CATEDRAL, "Plaza Las Americas", PLAZA);
        // While offline, the price request fails with a connection toast. After leaving offline,
        // the button is enabled again and the same press opens detalles_viaje.
        offline(() -> {
            drawer.findViewById(R.id.pedirprecio).performClick();
            waitUntil("the failure", () -> "Verifica tu conexion a internet".equals(lastToast()));
        });
        assertTrue(drawer.findViewById(R.id.pedirprecio).isEnabled());
        pressAndOpen(drawer, R.id.pedirprecio, detalles_viaje.class);
    }

    @Test
    public void missingDestinationIsReported() {
        navigationDrawer drawer = openHome(true);
        homeMap(drawer);
        // With no destination, both buttons show the same toast and stay enabled.
        for (int button : new int[] {R.id.pedirprecio, R.id.btnRequestdriver}) {
            drawer.findViewById(button).performClick();
            assertEquals("Llene los datos de destino u origen", lastToast());
            assertTrue(drawer.findViewById(button).isEnabled());
        }
        // Runs pending work first, so the null check also covers anything that would have been
        // started later.
        idle();
        assertNull(shadowOf(drawer).getNextStartedActivity());
    }

    @Test
    public void requestDriverInsideZoneHandsOnAtOnceAndClosesHome() {
        navigationDrawer drawer = homeWithTrip("Catedral", CATEDRAL, "Plaza Las Americas", PLAZA);
        detalles_viaje details = pressAndOpen(drawer, R.id.btnRequestdriver, detalles_viaje.class);
        // Pressed from btnRequestdriver, detalles_viaje starts RequestdriverActivity at once
        // without any further click. A missing coordinate extra would default to 0 and fail the
        // LatLng comparison.
        Intent request = shadowOf(details).getNextStartedActivity();
        assertEquals(RequestdriverActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(CATEDRAL, new LatLng(request.getDoubleExtra("origin_lat", 0), request.getDoubleExtra("origin_lng", 0)));
        assertEquals(PLAZA, new LatLng(request.getDoubleExtra("destino_lat", 0), request.getDoubleExtra("destino_lng", 0)));
        assertEquals("Catedral", request.getStringExtra("origen"));
        assertTrue(details.isFinishing());
        returnResult(drawer, details);
        assertTrue(drawer.isFinishing());
    }
}
