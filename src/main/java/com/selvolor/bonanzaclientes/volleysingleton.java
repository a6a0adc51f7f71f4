/*
 * Holds one Volley RequestQueue per process, built on the application context so that no activity
 * is kept alive by it.
 */
package com.selvolor.bonanzaclientes;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class volleysingleton {
    private static volleysingleton instanciavolley;
    private RequestQueue requestQueue;
    private static Context context;
    private volleysingleton(Context c){
        context = c.getApplicationContext();
        requestQueue = getRequestQueue();
    }

    /**
     * Creates the queue on first use and returns the same queue after that.
     */
    private RequestQueue getRequestQueue(){
        if (requestQueue == null){
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }
    /**
     * synchronized keeps two threads from each creating an instance. The first caller's application
     * context is kept, and later arguments are ignored.
     */
    public static synchronized volleysingleton getInstanciavolley
            (Context context){
        if (instanciavolley == null){
            instanciavolley = new volleysingleton(context);
        }
        return instanciavolley;
    }
    /**
     * Each request goes to the single shared queue, so requests from all screens are sent through
     * one set of worker threads.
     */
    public <T> void addToRequestQueue(Request<T> request){
        getRequestQueue().add(request);


    }

}
