package com.selvolor.bonanzaclientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Looper;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The trip, from the driver's acceptance to its end. */
@Config(shadows = StreetGeocoder.class)
public class TripTest extends AppTestBase {

    /**
     * Every test changes the trip only through this one status node; the activity's reaction to
     * each value is what the tests assert.
     */
    private static void status(String value) {
        db("ClientBooking/68/status").setValue(value);
    }

    /**
     * Every trip here has the destination named Destino, which the cancel test expects back in the
     * search screen's destino extra.
     */
    private MapClientBookingActivity accepted(String origen, LatLng from, LatLng to, LatLng driverAt) {
        return acceptedTrip(origen, from, "Destino", to, driverAt);
    }

    /**
     * After the start this same button reads Finalizar viaje, so the helper both cancels and ends
     * trips; it returns the confirmation dialog the tap opened.
     */
    private static AlertDialog clickCancelar(MapClientBookingActivity trip) {
        trip.findViewById(R.id.Cancelar).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Masks the flags so only NEW_CLEAR_TASK is checked, then returns the class name so callers
     * can compare it with the expected screen.
     */
    private static String nextScreen(MapClientBookingActivity trip) {
        Intent next = shadowOf(trip).getNextStartedActivity();
        assertEquals(NEW_CLEAR_TASK, next.getFlags() & NEW_CLEAR_TASK);
        return next.getComponent().getClassName();
    }

    @Test
    public void tripShowsDriverFollowsItAndRunsThroughTheStatuses() throws Exception {
        File photo = new File(context.getFilesDir(), "chofer101.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        db("Users/Conductores/101/imagen").setValue("file://" + photo.getPath());
        // Driver 101 stands at PLAZA when the trip is accepted; the client is picked up at
        // CATEDRAL and goes to MERCADO.
        MapClientBookingActivity trip = accepted("Catedral", CATEDRAL, MERCADO, PLAZA);
        assertEquals("Chofer101", text(trip, R.id.textViewClientBooking));
        assertEquals("Numero de la unidad: 101", text(trip, R.id.textViewemail));
        assertEquals("Catedral", text(trip, R.id.textVieworigen));
        assertEquals("Destino", text(trip, R.id.textViewDestino));
        waitUntil("the photo", () -> ((ImageView) trip.findViewById(R.id.imageViewDriverBoking)).getDrawable() != null);

        // Both routes drawn at the first fix join the driver and the client, whichever comes last.
        GoogleMap map = mapOf(trip, R.id.map);
        // The time label is a marker whose icon holds a bitmap, so the test waits for both the
        // route and that rendered label.
        waitUntil("the route and its time label", () -> map.getPolylines().size() == 1
                && map.getMarkers().stream().anyMatch(m -> m.getIcon().getBitmap() != null));
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        assertEquals(PLAZA.latitude + CATEDRAL.latitude, route.get(0).latitude + route.get(route.size() - 1).latitude, 1e-5);
        assertEquals(PLAZA.latitude, marker(map, "conductor").getPosition().latitude, 1e-9);
        // idleFor advances the main looper's clock by two seconds and runs the posts due in that
        // time, so the driver's moved marker is in place before the check.
        locate("working_drivers", "101", MERCADO);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MERCADO.latitude, marker(map, "conductor").getPosition().latitude, 1e-9);

        db("ClientBooking/68/time").setValue("0,0");
        status("start");
        waitUntil("the start", () -> text(trip, R.id.textViewstatusbooking).equals("Iniciado"));
        assertEquals("Finalizar viaje", text(trip, R.id.Cancelar));
        // After the start the destination marker is shown and the client's pickup marker is gone.
        assertNotNull(marker(map, "Destino"));
        assertNull(marker(map, "Cliente"));
        // time holds minutes,seconds: 2,5 shows as 2 Min 5 seg, and with zero minutes the minute
        // part is dropped, so 0,45 shows 45 Seg.
        db("ClientBooking/68/time").setValue("2,5");
        waitUntil("the time", () -> text(trip, R.id.textViewtime).equals("2 Min 5 seg"));
        db("ClientBooking/68/time").setValue("0,45");
        waitUntil("the seconds", () -> text(trip, R.id.textViewtime).equals("45 Seg"));

        status("finish");
        waitUntil("the end", trip::isFinishing);
        assertEquals("Finalizado", text(trip, R.id.textViewstatusbooking));
        // Finishing opens the rating screen with the driver's id and the origin's name.
        Intent rating = shadowOf(trip).getNextStartedActivity();
        assertEquals(Cafication_Driver.class.getName(), rating.getComponent().getClassName());
        assertEquals("101", rating.getStringExtra("idDriver"));
        assertEquals("Catedral", rating.getStringExtra("origen"));
    }

    @Test
    public void driverCancelGoesBackToTheSearchWithoutHim() {
        MapClientBookingActivity trip = accepted("Estadio", ESTADIO, MERCADO, ESTADIO);
        // A second driver stands 0.003 degrees of latitude (about 330 m) north of the stadium
        // under Conductores_activos, so the new search has someone to offer the booking to.
        driver("102", "Conductores_activos", new LatLng(ESTADIO.latitude + 0.003, ESTADIO.longitude));
        status("cancel");
        waitUntil("the way back", trip::isFinishing);
        // The restarted search carries the trip's names and coordinates in its extras.
        RequestdriverActivity search = openNext(trip, RequestdriverActivity.class);
        assertEquals(NEW_CLEAR_TASK, search.getIntent().getFlags() & NEW_CLEAR_TASK);
        assertEquals("Estadio", search.getIntent().getStringExtra("origen"));
        assertEquals("Destino", search.getIntent().getStringExtra("destino"));
        assertEquals(ESTADIO.latitude, search.getIntent().getDoubleExtra("origin_lat", 0), 1e-9);
        assertEquals(MERCADO.longitude, search.getIntent().getDoubleExtra("destino_lng", 0), 1e-9);
        // The search offers booking 68 to driver 102, which sets the status back to create.
        waitUntil("the next offer", () -> "create".equals(read("ClientBooking/68/status")));
        assertEquals("102", read("ClientBooking/68/idDriver"));
    }

    @Test
    public void clientCancelBeforeStartUsesOneCancellation() {
        // The client starts with 3 cancellations, so one confirmed cancel before the start must
        // leave 2.
        db("Users/Clientes/68/cancelaciones_disponibles").setValue(3);
        MapClientBookingActivity trip = accepted("Catedral", CATEDRAL, MERCADO, CATEDRAL);
        // Declining the dialog must leave the booking untouched in accept.
        clickCancelar(trip).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("accept", read("ClientBooking/68/status"));

        AlertDialog dialog = clickCancelar(trip);
        assertTrue(shadowOf(dialog).getMessage().toString().contains("deseas continuar con la cancelacion?"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The database gives whole numbers back as Long, so the count is compared with Long 2; an
        // Integer 2 would never be equal.
        waitUntil("the way home", () -> trip.isFinishing() && Long.valueOf(2).equals(read("Users/Clientes/68/cancelaciones_disponibles")));
        assertNull(read("ClientBooking/68"));
        // The driver's device token got a VIAJE CANCELADO push as its latest message.
        List<JsonObject> told = fcmTo("token-101");
        assertEquals("VIAJE CANCELADO", told.get(told.size() - 1).get("title").getAsString());
        // Exactly one cancellation record is written, holding the client, the driver and the
        // origin.
        Map<?, ?> records = (Map<?, ?>) read("Cancelaciones");
        assertEquals(1, records.size());
        Map<?, ?> record = (Map<?, ?>) records.values().iterator().next();
        assertEquals("68", record.get("idClient"));
        assertEquals("101", record.get("idDriver"));
        assertEquals("Catedral", record.get("origen"));
        assertEquals(navigationDrawer.class.getName(), nextScreen(trip));
    }

    /**
     * The expected fares are built from this straight-line distance from Location.distanceBetween,
     * leg by leg.
     */
    private static double metres(LatLng a, LatLng b) {
        float[] d = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, d);
        return d[0];
    }

    @Test
    public void finishingAfterStartChargesByTheZones() {
        // Rates per km: km 8 in the inner zone, km_geocerca2 12 from the service zone and
        // km_fgeocerca 20 outside. The inner-zone case adds 2 * 12 + 15 = 39: min 2 for each of
        // the 12 whole minutes of the 12,30 time, with the 30 seconds uncharged, plus banderaso
        // 15.
        db("info").setValue(Map.of("km", 8, "min", 2, "banderaso", 15, "km_geocerca2", 12, "km_fgeocerca", 20));
        // Origin, where the driver ends, the rate a km, and whether minutes and flag are added.
        Object[][] cases = {
            {CATEDRAL, PLAZA, 8.0, true, "inner zone at both ends"},
            {ESTADIO, CATEDRAL, 12.0, false, "from the service zone into the inner zone"},
            {AEROPUERTO, MERCADO, 20.0, false, "from outside both zones into the inner zone"},
            {CATEDRAL, CENTRAL, 20.0, false, "ending outside the inner zone"},
        };
        for (Object[] c : cases) {
            LatLng from = (LatLng) c[0];
            LatLng end = (LatLng) c[1];
            // Passing a midpoint makes the distance a sum of two legs, so the fare must add each
            // fix's leg.
            LatLng mid = new LatLng((from.latitude + end.latitude) / 2, (from.longitude + end.longitude) / 2);
            // The driver starts at the origin, so the first leg begins at from.
            MapClientBookingActivity trip = accepted("Origen", from, end, from);
            startAndDriveTo(trip, mid, end);
            clickCancelar(trip).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitUntil("the end, " + c[4], trip::isFinishing);

            // The distance travelled starts at 1 m.
            double km = (1 + metres(from, mid) + metres(mid, end)) / 1000;
            // Worked example: legs of 400 m and 600 m give (1 + 400 + 600) / 1000 = 1.001 km,
            // which at 8 a km plus 39 is 47.008.
            double fare = (double) c[2] * km + ((boolean) c[3] ? 2 * 12 + 15 : 0);
            Map<?, ?> booking = (Map<?, ?>) read("ClientBooking/68");
            assertEquals((String) c[4], fare, ((Number) booking.get("precio")).doubleValue(), 1e-6);
            assertEquals("finish", booking.get("status"));
            // The stored destination is replaced by the reverse-geocoded end point, the street
            // line StreetGeocoder builds from its coordinates.
            assertEquals(StreetGeocoder.street(end), booking.get("destino"));
            // idHistorybooking looks like HH:mm:ss:SSS_yyyy-MM-dd, and fechaservicio_final looks
            // like dd-MM-yyyy HH:mm:ss.
            assertTrue(((String) booking.get("idHistorybooking")).matches("\\d\\d:\\d\\d:\\d\\d:\\d{3}_\\d{4}-\\d\\d-\\d\\d"));
            assertTrue(((String) booking.get("fechaservicio_final")).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
            assertEquals(Cafication_Driver.class.getName(), nextScreen(trip));
        }
    }

    /** Starts the trip (12 min 30 s) and has the driver pass the stops, the last one the end. */
    private static void startAndDriveTo(MapClientBookingActivity trip, LatLng... stops) {
        // 12,30 is the time whose 12 whole minutes the inner-zone fare charges.
        db("ClientBooking/68/time").setValue("12,30");
        status("start");
        // The button's new label shows that the activity has handled the start before any fix is
        // sent.
        waitUntil("the start", () -> text(trip, R.id.Cancelar).equals("Finalizar viaje"));
        idle();
        // Idling after each stop makes every fix arrive and be handled on its own, adding its own
        // leg.
        for (LatLng stop : stops) {
            locate("working_drivers", "101", stop);
            idle();
        }
    }

    @Test
    public void finishingConfirmedTwiceChargesTheZoneRateBothTimes() {
        db("info").setValue(Map.of("km", 8, "min", 2, "banderaso", 15, "km_geocerca2", 12, "km_fgeocerca", 20));
        MapClientBookingActivity trip = accepted("Origen", ESTADIO, CATEDRAL, ESTADIO);
        startAndDriveTo(trip, CATEDRAL);
        List<Double> charged = new ArrayList<>();
        // Every price written to the booking is recorded, so the charge from the second
        // confirmation is seen as well.
        db("ClientBooking/68/precio").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) charged.add(((Number) snapshot.getValue()).doubleValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        charged.clear(); // the booking's price before the end
        clickCancelar(trip).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        clickCancelar(trip).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // From the stadium into the inner zone: 12 a km with no minutes or flag, as in the table's
        // second case.
        double fare = 12 * (1 + metres(ESTADIO, CATEDRAL)) / 1000;
        // The test waits for one price at the zone rate, then requires every recorded price to
        // equal it, so a second confirmation can't leave another rate.
        waitUntil("the zone rate", () -> charged.stream().anyMatch(p -> Math.abs(p - fare) < 1e-6));
        for (double p : charged) assertEquals(fare, p, 1e-6);
    }

    @Test
    public void finishingWithNoZonePointsChargesTheOuterRate() {
        db("info").setValue(Map.of("km", 8, "min", 2, "banderaso", 15, "km_geocerca2", 12, "km_fgeocerca", 20));
        MapClientBookingActivity trip = accepted("Origen", CATEDRAL, PLAZA, CATEDRAL);
        withoutZonePoints(() -> {
            startAndDriveTo(trip, PLAZA);
            clickCancelar(trip).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitUntil("the end", trip::isFinishing);
        });
        double fare = 20 * (1 + metres(CATEDRAL, PLAZA)) / 1000;
        assertEquals(fare, ((Number) read("ClientBooking/68/precio")).doubleValue(), 1e-6);
    }
}
