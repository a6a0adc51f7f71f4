/*
 * Checks the two notification-action receivers, pairing AcceptReceivers with "accept" and
 * CancelReceiver with "cancel". Each round resets booking 68 to status create with driver 101 and
 * posts notification 2. It then calls onReceive directly with the idClient extra. The status must
 * change to the round's value, the driver must stay unchanged, and notification 2 must be gone.
 */
package com.selvolor.bonanzaclientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selvolor.bonanzaclientes.receivers.AcceptReceivers;
import com.selvolor.bonanzaclientes.receivers.CancelReceiver;

import org.junit.Test;

/** The notification's accept and cancel actions. */
public class ReceiversTest extends AppTestBase {

    @Test
    public void notificationActionsSetStatusAndDismissNotification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        BroadcastReceiver[] receivers = {new AcceptReceivers(), new CancelReceiver()};
        String[] statuses = {"accept", "cancel"};
        for (int i = 0; i < 2; i++) {
            // Reset in each round, so the cancel round starts from "create" and not from the
            // status that accept left behind.
            db("ClientBooking/68/status").setValue("create");
            db("ClientBooking/68/idDriver").setValue("101");
            // Posted under id 2, which is the notification the receivers are expected to remove.
            manager.notify(2, new Notification.Builder(context, "viajes").setContentTitle("SOLICITUD").build());
            assertNotNull(shadowOf(manager).getNotification(2));

            // The notification action's broadcast, as the system hands it to the manifest's receiver.
            receivers[i].onReceive(context, new Intent(context, receivers[i].getClass()).putExtra("idClient", "68"));
            assertEquals(statuses[i], read("ClientBooking/68/status"));
            // Only the status changes; the assigned driver must stay unchanged.
            assertEquals("101", read("ClientBooking/68/idDriver"));
            assertNull(shadowOf(manager).getNotification(2));
        }
    }
}
