/*
 * Sends a notification body to the Firebase Cloud Messaging send endpoint through Retrofit. It
 * returns the Call without starting it, so the caller decides whether to execute or enqueue it.
 */
package com.selvolor.bonanzaclientes.providers;

import com.selvolor.bonanzaclientes.modelos.FCMBody;
import com.selvolor.bonanzaclientes.modelos.FCMResponse;
import com.selvolor.bonanzaclientes.retrofit.IFCMapi;
import com.selvolor.bonanzaclientes.retrofit.Retrofitclient;

import retrofit2.Call;

public class NotificationProvider {

    private String url = "https://fcm.googleapis.com";

    public NotificationProvider() {
    }

    public Call<FCMResponse> sendNotification(FCMBody body){
        // Builds a new Gson-backed Retrofit client on every call; the fcm/send path and headers
        // come from IFCMapi.
        return Retrofitclient.getClientObjet(url).create(IFCMapi.class).send(body);
    }
}
