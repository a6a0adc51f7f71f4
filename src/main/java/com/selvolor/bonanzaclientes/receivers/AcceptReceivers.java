/*
 * Broadcast receiver for the accept action. It reads the idClient extra, sets that client's
 * booking status to "accept" through ClientBookingProvider, and dismisses the notification with id
 * 2.
 */
package com.selvolor.bonanzaclientes.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selvolor.bonanzaclientes.providers.ClientBookingProvider;

public class AcceptReceivers extends BroadcastReceiver {

    private ClientBookingProvider mClientProvider;
    @Override
    public void onReceive(Context context, Intent intent) {

        // getExtras() is null when the intent carries no extras, which makes this line throw a
        // NullPointerException.
        String idClient = intent.getExtras().getString("idClient");

        mClientProvider = new ClientBookingProvider();
        // The returned Task is not observed, so a failed write goes unnoticed while the
        // notification is still dismissed.
        mClientProvider.updateStatus(idClient, "accept");

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(2);
    }
}
