/*
 * Builds Retrofit instances for a given base URL, creating a new one on every call with no
 * caching. getClient registers the scalars converter, so response bodies arrive as raw Strings.
 * getClientObjet registers Gson, so JSON bodies map onto model objects.
 */
package com.selvolor.bonanzaclientes.retrofit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class Retrofitclient {

    public static Retrofit getClient(String url){
        return new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();

    }

    public static Retrofit getClientObjet(String url){
        return new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory( GsonConverterFactory.create())
                .build();

    }
}
