/*
 * Checks the signed-in client's trip history list and the details screen of a single trip, using
 * records written under Historial_viajes and a driver under Users/Conductores. writeTrips gives
 * client 68 two trips, one rated and one older record with an empty fechaservicio_final, plus one
 * trip for client 72 that must not appear. The tests read the card fields to check how prices,
 * ratings and the date/time split come out, including the fallback texts for missing dates. One
 * test binds a single card twice to show that a reused card drops the previous driver's photo.
 */
package com.selvolor.bonanzaclientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/** The signed-in client's trip history and a trip's details. */
public class HistoryTest extends AppTestBase {

    /**
     * Builds one history record with the driver fixed at 101 and the origin and destination fixed.
     * Any date argument may be null or empty to model older records.
     */
    private static Map<String, Object> trip(String idClient, String precio, String start, String end, String endTravel) {
        Map<String, Object> trip = new HashMap<>();
        trip.put("idClient", idClient);
        trip.put("idDriver", "101");
        trip.put("origen", "Catedral");
        trip.put("destino", "Estadio Morelos");
        trip.put("precio", precio);
        trip.put("fechaStartTravel", start);
        trip.put("fechaservicio_final", end);
        trip.put("fechaEndTravel", endTravel);
        return trip;
    }

    private void writeTrips() {
        // a1 is the complete record: rated 4, with a start and an end time.
        Map<String, Object> rated = trip("68", "85.5", "01-12-2026 10:05:00", "01-12-2026 10:40:12", null);
        rated.put("calificationClient", 4);
        db("Historial_viajes/a1").setValue(rated);
        // a2 has no start date and an empty fechaservicio_final, so its end must come from
        // fechaEndTravel. Its price 0.5 tests the number format.
        db("Historial_viajes/a2").setValue(trip("68", "0.5", null, "", "02-12-2026 11:00:00"));
        // b1 belongs to client 72, so client 68's list must leave it out.
        db("Historial_viajes/b1").setValue(trip("72", "40", "03-12-2026 09:00:00", "03-12-2026 09:20:00", null));
        db("Users/Conductores/101/nombre").setValue("Pedro");
        // A photo on file for driver 101, so its card loads a picture other than the default
        // profile image.
        db("Users/Conductores/101/imagen").setValue(photoFile(context).toString());
    }

    @Test
    public void historyListsOwnTripsAndOpensDetails() {
        writeTrips();
        storeClient("68", "Juan", "Perez", "4431234567");
        History_booking_client history = Robolectric.buildActivity(History_booking_client.class).setup().visible().get();
        RecyclerView list = history.findViewById(R.id.recyclerViewHistory);
        // The cards are ready only when the second one also shows the driver's name, which loads
        // separately from the trip itself.
        waitUntil("both cards with the driver", () -> list.getChildCount() == 2
                && text(list.getChildAt(1), R.id.mcardnombre).equals("Pedro"));
        // Two items, not three: b1 is filtered out by idClient.
        assertEquals(2, list.getAdapter().getItemCount());

        // Cards follow key order, a1 then a2.
        View rated = list.getChildAt(0);
        assertEquals("Catedral", text(rated, R.id.mOrigencard));
        assertEquals("Estadio Morelos", text(rated, R.id.mdestinoCard));
        assertEquals("4.0", text(rated, R.id.mcalificacioncard));
        // The stored "85.5" is shown with two decimals.
        assertEquals("85.50", text(rated, R.id.Precio));
        // fechaStartTravel is split at the space: the date part goes to fecha and the time part to
        // fecha_inicio. fecha_fin takes the time part of fechaservicio_final.
        assertEquals("01-12-2026", text(rated, R.id.fecha));
        assertEquals("10:05:00", text(rated, R.id.fecha_inicio));
        assertEquals("10:40:12", text(rated, R.id.fecha_fin));

        // An older record: no end under fechaservicio_final, no start date.
        View older = list.getChildAt(1);
        // With two decimals, 0.5 shows as ".50", without a leading zero.
        assertEquals(".50", text(older, R.id.Precio));
        // With no calificationClient, the rating shows as 0.0.
        assertEquals("0.0", text(older, R.id.mcalificacioncard));
        // With fechaservicio_final empty, both the end time and the date come from fechaEndTravel.
        assertEquals("11:00:00", text(older, R.id.fecha_fin));
        assertEquals("02-12-2026", text(older, R.id.fecha));
        assertEquals("No hemos encontrado la fecha", text(older, R.id.fecha_inicio));

        // Clicking a card passes the record's key, not its position, to the details screen.
        older.performClick();
        Intent details = shadowOf(history).getNextStartedActivity();
        assertEquals(HistoryBookingClientDetails.class.getName(), details.getComponent().getClassName());
        assertEquals("a2", details.getStringExtra("idHistoryBooking"));
    }

    @Test
    public void cardsTakeADateWithoutTimeAndARecycledCardDropsThePreviousDriver() {
        writeTrips();
        // Moves a1 to driver 102, who has a name but no imagen, so a1's card must show the default
        // photo.
        db("Historial_viajes/a1/idDriver").setValue("102");
        // a2 now has only a date, with no time part, in fechaservicio_final.
        db("Historial_viajes/a2").setValue(trip("68", "20", null, "05-12-2026", null));
        db("Users/Conductores/102/nombre").setValue("Luis");
        storeClient("68", "Juan", "Perez", "4431234567");
        History_booking_client history = Robolectric.buildActivity(History_booking_client.class).setup().visible().get();
        RecyclerView list = history.findViewById(R.id.recyclerViewHistory);
        waitUntil("both cards", () -> list.getChildCount() == 2);
        View dateOnly = list.getChildAt(1);
        assertEquals("05-12-2026", text(dateOnly, R.id.fecha));
        // The two missing-time messages differ only in their first letter; each is matched
        // exactly.
        assertEquals("fecha no encontrada", text(dateOnly, R.id.fecha_inicio));
        assertEquals("Fecha no encontrada", text(dateOnly, R.id.fecha_fin));

        // One card bound to Pedro's trip (with his photo), then reused for Luis's (no photo).
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // Creates a holder outside the list so the same card can be bound twice in turn.
        RecyclerView.ViewHolder card = adapter.createViewHolder(list, 0);
        ImageView photo = card.itemView.findViewById(R.id.ImageViewCard);
        // Position 1 is a2, still Pedro's trip; his photo loads from file instead of the profile
        // resource.
        adapter.bindViewHolder(card, 1);
        waitUntil("Pedro's photo", () -> text(card.itemView, R.id.mcardnombre).equals("Pedro")
                && shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.profile);
        // Rebinding to position 0, Luis's trip with no photo, must reset the image to
        // R.drawable.profile rather than keep Pedro's.
        adapter.bindViewHolder(card, 0);
        waitUntil("Luis", () -> text(card.itemView, R.id.mcardnombre).equals("Luis"));
        assertEquals(R.drawable.profile, shadowOf(photo.getDrawable()).getCreatedFromResId());
    }

    private HistoryBookingClientDetails details(String id) {
        Intent intent = new Intent(context, HistoryBookingClientDetails.class).putExtra("idHistoryBooking", id);
        HistoryBookingClientDetails details = Robolectric.buildActivity(HistoryBookingClientDetails.class, intent).setup().get();
        // The driver's name is shown in upper case, so "Pedro" appears as "PEDRO". Waiting for it
        // means the details have loaded.
        waitUntil("the driver", () -> text(details, R.id.textViewNameBooking).equals("PEDRO"));
        return details;
    }

    @Test
    public void detailsShowRatingOrItsAbsence() {
        writeTrips();
        HistoryBookingClientDetails rated = details("a1");
        assertEquals("Catedral", text(rated, R.id.textViewOringbooking));
        assertEquals("Estadio Morelos", text(rated, R.id.textViewDestinobooking));
        // The rated trip shows its rating both in this text and on the rating bar.
        assertEquals("Tu calificacion2: 4.0", text(rated, R.id.textViewstarbooking));
        assertEquals(4f, ((RatingBar) rated.findViewById(R.id.Ratingbardetails)).getRating(), 0f);

        HistoryBookingClientDetails unrated = details("a2");
        // With no rating, a message replaces the score.
        assertEquals("No enviaste una calificacion", text(unrated, R.id.textViewstarbooking));
        unrated.findViewById(R.id.circleImageBack).performClick();
        assertTrue(unrated.isFinishing());
    }
}
