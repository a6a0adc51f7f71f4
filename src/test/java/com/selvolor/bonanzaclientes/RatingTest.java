/*
 * Finishes a trip and checks the rating screen, Cafication_Driver, that it opens. finishedTrip
 * takes an accepted trip, marks booking 68 as finished with a price and history id, waits for the
 * trip screen to close, and opens the rating screen once its price shows. A rating sent by the
 * button or by the back key is written as calificationClient under Historial_viajes with that id,
 * and the screen then starts navigationDrawer. A record that already exists keeps its other
 * fields. Before the booking read returns, the button is disabled, and the back key is consumed
 * without closing the screen.
 */
package com.selvolor.bonanzaclientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.RatingBar;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

/** Rating the driver once the trip has finished. */
public class RatingTest extends AppTestBase {

    /** The rating screen as the trip opens it when the driver finishes with this price. */
    private Cafication_Driver finishedTrip(String idHistorybooking, double precio) {
        MapClientBookingActivity trip = acceptedTrip("Catedral", CATEDRAL, "Mercado Independencia", MERCADO, CATEDRAL);
        // Setting status to "finish" is what closes the trip screen. The price and history id go
        // in the same update, so the rating screen finds them when it reads the booking.
        db("ClientBooking/68").updateChildren(Map.of("precio", precio, "idHistorybooking", idHistorybooking, "status", "finish"));
        waitUntil("the end of the trip", trip::isFinishing);
        Cafication_Driver rating = openNext(trip, Cafication_Driver.class);
        // The price is filled in only after the booking is read, so an empty text means that read
        // is still pending.
        waitUntil("the price", () -> !text(rating, R.id.textViewprecio).isEmpty());
        return rating;
    }

    private static void waitForHome(Cafication_Driver rating) {
        waitUntil("the way home", rating::isFinishing);
        // Confirms that the way out of the rating screen starts navigationDrawer.
        assertEquals(navigationDrawer.class.getName(), shadowOf(rating).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ratingCreatesTheHistoryRecordAndGoesHome() {
        Cafication_Driver rating = finishedTrip("h-1", 57.24);
        // The booking's 57.24 is shown with one decimal.
        assertEquals("57.2", text(rating, R.id.textViewprecio));
        assertEquals("Catedral", text(rating, R.id.textVieworigincalification));
        assertEquals("Mercado Independencia", text(rating, R.id.textViewdestinocalification));
        ((RatingBar) rating.findViewById(R.id.ratingbarcalification)).setRating(4);
        rating.findViewById(R.id.btnCalificationDriver).performClick();
        waitForHome(rating);
        Map<?, ?> record = (Map<?, ?>) read("Historial_viajes/h-1");
        // Read through Number so the check holds whether the stored rating comes back as an
        // integer or a decimal type.
        assertEquals(4.0, ((Number) record.get("calificationClient")).doubleValue(), 0);
        assertEquals("h-1", record.get("idHistorybooking"));
        assertEquals("68", record.get("idClient"));
        assertEquals("101", record.get("idDriver"));
        // The record stores the booking price as the string "57.24", not the rounded value shown
        // on screen.
        assertEquals("57.24", record.get("precio"));
        assertEquals("Mercado Independencia", record.get("destino"));
    }

    @Test
    public void backKeyUpdatesTheRatingOfAnExistingRecord() {
        // A record already exists with a different price and rating, to show which fields the back
        // key overwrites.
        db("Historial_viajes/h-2").setValue(Map.of("idHistorybooking", "h-2", "precio", "99.0", "calificationClient", 1));
        Cafication_Driver rating = finishedTrip("h-2", 60);
        // A whole price of 60 is shown as "60.0".
        assertEquals("60.0", text(rating, R.id.textViewprecio));
        ((RatingBar) rating.findViewById(R.id.ratingbarcalification)).setRating(5);
        rating.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitForHome(rating);
        Map<?, ?> record = (Map<?, ?>) read("Historial_viajes/h-2");
        assertEquals(5.0, ((Number) record.get("calificationClient")).doubleValue(), 0);
        // The old price survives, so only the rating is written into an existing record.
        assertEquals("99.0", record.get("precio"));
    }

    @Test
    public void rateAndBackWaitForTheBooking() {
        storeClient("68", "Juan", "Perez", "4431234567");
        db("ClientBooking/68").setValue(Map.of("idHistorybooking", "h-3", "idClient", "68", "idDriver", "101",
                "origen", "Catedral", "destino", "Estadio Morelos", "precio", 50, "status", "finish"));
        Intent intent = new Intent(context, Cafication_Driver.class).putExtra("origen", "Catedral");
        // Only create() is called, with no idling, so the booking read has not been delivered yet.
        Cafication_Driver rating = Robolectric.buildActivity(Cafication_Driver.class, intent).create().get();
        // The booking's read has not come back yet.
        assertFalse(rating.findViewById(R.id.btnCalificationDriver).isEnabled());
        // A return of true means the back key was consumed while the booking was still loading.
        assertTrue(rating.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        waitUntil("the booking", () -> rating.findViewById(R.id.btnCalificationDriver).isEnabled());
        // The screen stays open after the booking arrives, so the earlier back press was not
        // queued as a close.
        assertFalse(rating.isFinishing());
    }
}
