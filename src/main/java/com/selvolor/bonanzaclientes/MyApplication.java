package com.selvolor.bonanzaclientes;

import android.app.Application;

/**
 * The app's Application class (named in the manifest); it holds the phone number confirmed on the
 * code screen for the rest of the process.
 */
public class MyApplication extends Application {

    private String numero_tel;

    public String getNumero_tel() {
        return numero_tel;
    }

    public void setNumero_tel(String numero_tel) {
        this.numero_tel = numero_tel;
    }
}
