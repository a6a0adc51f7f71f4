/*
 * Blank activity that only inflates activity_inicioconstrain as its content view, with no logic of
 * its own.
 */
package com.selvolor.bonanzaclientes;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class inicioconstrain extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inicioconstrain);
    }
}
