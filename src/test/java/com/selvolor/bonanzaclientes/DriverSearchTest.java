/*
 * Drives the client's driver search screen from start to finish through requestDriver, then checks
 * what it produces: the ClientBooking/68 record, the offer and cancel messages that fcmTo gathers
 * per driver token, the markers and route on the search map, and the trip or home screen it opens.
 * Drivers are placed under Conductores_activos before the search starts. Time is advanced on the
 * main looper so that each driver's 20-second turn can run out. A listener added before each test
 * records when each driver's offer was first written, so noAnswerFor20s can idle to the exact end
 * of that turn.
 */
package com.selvolor.bonanzaclientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The driver search, from the request detalles_viaje hands on. */
public class DriverSearchTest extends AppTestBase {

    /**
     * Reads the booking under client id 68, the id the tests expect as idClient; it returns null
     * once the booking is deleted, which the cancel test relies on.
     */
    private static Map<?, ?> booking() {
        return (Map<?, ?>) read("ClientBooking/68");
    }

    @Test
    public void insideZoneAsksFirstQueueDriverAndOpensTripOnAccept() {
        // Drivers are only ever placed under Conductores_activos in these tests.
        driver("101", "Conductores_activos", PLAZA);
        RequestdriverActivity search = requestDriver("Catedral", CATEDRAL, "Mercado Independencia", MERCADO);
        // Both conditions are needed: the booking can be written before the offer message is sent,
        // and reading the label any earlier could catch it mid-search.
        waitUntil("the booking", () -> booking() != null && !fcmTo("token-101").isEmpty());
        assertEquals("CONDUCTOR ENCONTRADO\nESPERANDO RESPUESTA", text(search, R.id.textViewLokingfor));
        Map<?, ?> b = booking();
        assertEquals("create", b.get("status"));
        assertEquals("101", b.get("idDriver"));
        assertEquals("68", b.get("idClient"));
        // Only the shape is checked (two digits, two digits, four digits, then a clock time), not
        // the real date, so the test does not depend on the clock.
        assertTrue(((String) b.get("fechaservicio_inicio")).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        // The first message to a driver is always the offer. It carries the client id and the
        // pickup address, not the destination.
        JsonObject offer = fcmTo("token-101").get(0);
        assertEquals("SOLICITUD DE SERVICIO", offer.get("title").getAsString());
        assertEquals("68", offer.get("idClient").getAsString());
        assertEquals("Catedral", offer.get("direccion").getAsString());

        GoogleMap map = mapOf(search, R.id.map);
        // Waits for three markers, among them the driver's and the time label checked below. The
        // route arrives asynchronously, so the marker count alone is not enough.
        waitUntil("the driver and route", () -> marker(map, "conductor") != null && !map.getPolylines().isEmpty()
                && map.getMarkers().size() == 3);
        // The driver marker sits at the driver's own location, PLAZA, not at the pickup.
        assertEquals(PLAZA.latitude, marker(map, "conductor").getPosition().latitude, 1e-9);
        // The time label: a text icon on the route (its text is not drawn under this host).
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        // The route runs from the driver to the pickup, CATEDRAL, not on to the destination. The
        // looser 1e-5 tolerance allows for points that are not the exact input coordinates.
        assertEquals(PLAZA.latitude, route.get(0).latitude, 1e-5);
        assertEquals(CATEDRAL.latitude, route.get(route.size() - 1).latitude, 1e-5);
        // Finds the time label as a marker with a bitmap icon placed on one of the route's own
        // points.
        assertTrue(map.getMarkers().stream().anyMatch(m -> m.getIcon().getBitmap() != null && route.contains(m.getPosition())));

        // Writing status "accept" to the booking is what moves the client on. The search screen
        // finishes and starts the trip screen.
        db("ClientBooking/68/status").setValue("accept");
        waitUntil("the trip screen", search::isFinishing);
        // Reads the intent the finishing search screen started, to check what it hands to the trip
        // screen.
        Intent trip = shadowOf(search).getNextStartedActivity();
        assertEquals(MapClientBookingActivity.class.getName(), trip.getComponent().getClassName());
        assertEquals("101", trip.getStringExtra("idDriver"));
        assertEquals("Catedral", trip.getStringExtra("origen"));
        assertEquals("Mercado Independencia", trip.getStringExtra("destino"));
        // Both origin and destination coordinates are passed. One of each is enough to show that
        // the extras are not swapped.
        assertEquals(MERCADO.latitude, trip.getDoubleExtra("destino_lat", 0), 1e-9);
        assertEquals(CATEDRAL.longitude, trip.getDoubleExtra("origin_lng", 0), 1e-9);

        // The closed search no longer follows the driver.
        searchScreen.pause().stop().destroy();
        // Moves driver 101 after the screen is destroyed. Two seconds of idling gives any
        // remaining listener time to act, yet the marker must stay at PLAZA.
        locate("Conductores_activos", "101", MERCADO);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(PLAZA.latitude, marker(map, "conductor").getPosition().latitude, 1e-9);
    }

    @Test
    public void failedServerSearchFallsBackToTheRadius() {
        // About 110 m north of the pickup (0.001 degrees of latitude), well inside any first
        // search radius.
        driver("101", "Conductores_activos", new LatLng(CATEDRAL.latitude + 0.001, CATEDRAL.longitude));
        // With the server unreachable, the only way driver 101 can be found is the local radius
        // search over Conductores_activos.
        offline(() -> {
            requestDriver("Catedral", CATEDRAL, "Mercado Independencia", MERCADO);
            waitForOffer("101");
        });
    }

    // The device time of each driver's offer, taken as its booking is written, when its turn starts.
    private final Map<String, Long> offeredAt = new HashMap<>();

    /**
     * Runs before each test, so the listener sees the booking's first write. JUnit creates a new
     * instance per test, so offeredAt always starts empty.
     */
    @Before
    public void noteOffers() {
        db("ClientBooking/68").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Only writes with status "create" count as an offer. Later writes such as
                // "cancel" or "accept" for the same driver leave its time alone.
                if ("create".equals(snapshot.child("status").getValue())) {
                    // putIfAbsent keeps the first time a driver was offered. A repeated "create"
                    // snapshot for the same driver would otherwise push its timeout later.
                    offeredAt.putIfAbsent((String) snapshot.child("idDriver").getValue(), SystemClock.uptimeMillis());
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    /** Lets the current offer run out: nothing at 19 s from the offer, the turn ends at 20 s. */
    private void noAnswerFor20s(String id) {
        // Idles to exactly 19 s after the offer. For example, offered at 1000 ms with the clock at
        // 3000 ms, it idles 17000 ms. The driver must already be in offeredAt, because a missing
        // entry fails on unboxing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(offeredAt.get(id) + 19000 - SystemClock.uptimeMillis()));
        // At 19 s the driver has had only the offer, with no cancel notice yet.
        assertEquals(1, fcmTo("token-" + id).size());
        // One more second reaches the 20 s end of the turn, after which the driver's second
        // message must be the cancel notice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil("the cancel notice to " + id, () -> fcmTo("token-" + id).size() == 2);
        assertEquals("VIAJE CANCELADO", fcmTo("token-" + id).get(1).get("title").getAsString());
    }

    private void waitForOffer(String id) {
        // The booking must name this driver with status "create" and the driver must have a
        // message, since the booking switches drivers before the new offer is sent.
        waitUntil("the offer to " + id, () -> booking() != null && id.equals(booking().get("idDriver"))
                && "create".equals(booking().get("status")) && !fcmTo("token-" + id).isEmpty());
        assertEquals("SOLICITUD DE SERVICIO", fcmTo("token-" + id).get(0).get("title").getAsString());
    }

    @Test
    public void insideZoneTakesQueuesInTurnByCursorThenRadiusSkippingDriversAsked() {
        // The queue drivers wait nearer than 401, so the radius search must skip them.
        for (String id : new String[] {"101", "102", "103", "302"}) {
            // Drivers 101, 102, 103 and 302 sit about 110 m from the pickup, and 401 sits ten
            // times farther away.
            driver(id, "Conductores_activos", new LatLng(CATEDRAL.latitude + 0.001, CATEDRAL.longitude));
        }
        driver("401", "Conductores_activos", new LatLng(CATEDRAL.latitude + 0.01, CATEDRAL.longitude));
        RequestdriverActivity search = requestDriver("Catedral", CATEDRAL, "Mercado Independencia", MERCADO);
        // Queue drivers are asked in the order 101, 102, 103, then 302.
        waitForOffer("101");
        noAnswerFor20s("101");
        waitForOffer("102");
        // A "cancel" status ends 102's turn at once, without the 20 s wait, and the search moves
        // on to 103.
        db("ClientBooking/68/status").setValue("cancel");
        waitForOffer("103");
        // The driver whose turn ended by "cancel" is still sent the cancel notice, as its second
        // message.
        waitUntil("the cancel notice to 102", () -> fcmTo("token-102").size() == 2);
        assertEquals("VIAJE CANCELADO", fcmTo("token-102").get(1).get("title").getAsString());
        // Cursor 6: queue 1 (up to 5) and queue 2 (up to 4) have nobody left; queue 3 has 302.
        noAnswerFor20s("103");
        waitForOffer("302");
        noAnswerFor20s("302");
        // Only the radius search is left after the queues, and it skips the nearer drivers who
        // were already asked, so the next offer goes to 401.
        waitForOffer("401");
        // Driver 101 got exactly two messages over the whole search, so it was never offered the
        // trip a second time.
        assertEquals(2, fcmTo("token-101").size()); // asked once, told once
        assertEquals("CONDUCTOR ENCONTRADO\nESPERANDO RESPUESTA", text(search, R.id.textViewLokingfor));
    }

    @Test
    public void outsideZoneWidensRadiusFollowsDriverAskedAndEndsWithNobody() {
        // Around ESTADIO the drivers are about 330 m, 890 m and 16.7 km away (0.003, 0.008 and
        // 0.15 degrees of latitude). The last is beyond the 15 km end of the radius.
        driver("401", "Conductores_activos", new LatLng(ESTADIO.latitude + 0.003, ESTADIO.longitude));
        driver("402", "Conductores_activos", new LatLng(ESTADIO.latitude + 0.008, ESTADIO.longitude));
        driver("403", "Conductores_activos", new LatLng(ESTADIO.latitude + 0.15, ESTADIO.longitude));
        RequestdriverActivity search = requestDriver("Estadio Morelos", ESTADIO, "Catedral", CATEDRAL);
        GoogleMap map = mapOf(search, R.id.map);
        // The widening radius reaches the nearest driver first, 401, and then 402.
        waitForOffer("401");
        noAnswerFor20s("401");
        waitForOffer("402");
        // Only the driver asked now moves the marker.
        locate("Conductores_activos", "402", new LatLng(ESTADIO.latitude + 0.007, ESTADIO.longitude));
        locate("Conductores_activos", "401", new LatLng(ESTADIO.latitude + 0.002, ESTADIO.longitude));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ESTADIO.latitude + 0.007, marker(map, "conductor").getPosition().latitude, 1e-9);

        // Some 1500 rounds up to the 15 km end, within waitUntil's time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
        // Once the radius passes 15 km with nobody left to ask, the label reports that no driver
        // was found.
        waitUntil("the end of the radius", () -> text(search, R.id.textViewLokingfor).equals("NO SE ENCONTRO CONDUCTOR"));
        waitUntil("the cancel notice to 402", () -> fcmTo("token-402").size() == 2);
        // Driver 403 lies beyond the last radius and is never contacted.
        assertTrue(fcmTo("token-403").isEmpty());
    }

    @Test
    public void cancelButtonAndBackKeyDeleteBookingTellDriverAndGoHome() {
        driver("101", "Conductores_activos", PLAZA);
        // Round 1 leaves through the Cancelar button and round 2 through the back key, with the
        // same driver 101.
        for (int round = 1; round <= 2; round++) {
            RequestdriverActivity search = requestDriver("Catedral", CATEDRAL, "Mercado Independencia", MERCADO);
            // The lambdas need an effectively final copy of the loop counter. In round r, driver
            // 101 already has 2r-2 messages from earlier rounds, so the new offer makes 2r-1. In
            // round 2 that is the third message.
            int told = round;
            waitUntil("the offer", () -> booking() != null && fcmTo("token-101").size() == 2 * told - 1);
            if (round == 1) {
                // The cancel notice is then message 2r, read at index 2r-1, which is index 3 in
                // round 2.
                search.findViewById(R.id.Cancelar).performClick();
            } else {
                search.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
            waitUntil("the cancel notice", () -> fcmTo("token-101").size() == 2 * told);
            assertEquals("VIAJE CANCELADO", fcmTo("token-101").get(2 * told - 1).get("title").getAsString());
            // Cancelling deletes the booking instead of only changing its status.
            assertNull(booking());
            assertTrue(search.isFinishing());
            Intent home = shadowOf(search).getNextStartedActivity();
            assertEquals(navigationDrawer.class.getName(), home.getComponent().getClassName());
            // Checks that every bit of NEW_CLEAR_TASK is set on the home intent. Other flags may
            // be present too.
            assertEquals(NEW_CLEAR_TASK, home.getFlags() & NEW_CLEAR_TASK);
        }
    }
}
