/*
 * Retrofit interface issuing a GET to a full URL supplied per call.
 */
package com.selvolor.bonanzaclientes.retrofit;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Url;

public interface IGoogleapi {

    @GET
    Call<String> getDirection(@Url String url);

}
