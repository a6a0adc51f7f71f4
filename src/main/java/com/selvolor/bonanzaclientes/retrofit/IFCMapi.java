/*
 * Retrofit interface for posting a JSON message body to the FCM send path, with content type and
 * authorization fixed as header annotations.
 */
package com.selvolor.bonanzaclientes.retrofit;

import com.selvolor.bonanzaclientes.modelos.FCMBody;
import com.selvolor.bonanzaclientes.modelos.FCMResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface IFCMapi {

    /**
     * These headers are attached to every send call; the Authorization value is a literal in the
     * annotation, not supplied at runtime.
     */
    @Headers({
            "Content-Type:application/json",
            "Authorization:key=YOUR_FCM_SERVER_KEY"
    })
    @POST("fcm/send")
    Call<FCMResponse> send(@Body FCMBody body);
}
