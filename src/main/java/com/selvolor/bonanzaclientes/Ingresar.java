package com.selvolor.bonanzaclientes;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class Ingresar extends AppCompatActivity {

    EditText verif;
    TextView numero_tel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Hacer que la actividad siempre se represente en vertical
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ingresar);

        // Enlazar las variables
        verif = findViewById(R.id.editText3);
        numero_tel = findViewById(R.id.numero);

        // Establecer el número a enviar
        numero_tel.setText(getIntent().getStringExtra("numero"));
    }

    // Método para realizar el registro del usuario
    public void registro(View view) {

        // Si el código enviado es el mismo al introducido por el usuario se enviará a la pantalla de inicio
        if(getIntent().getStringExtra("code").equals(verif.getText().toString()))
        {
            ((MyApplication) this.getApplication()).setNumero_tel(getIntent().getStringExtra("numero"));
            Intent ingreso = new Intent(this, navigationDrawer.class);
            //Pasar los parametros
           ingreso.putExtra("numero", getIntent().getStringExtra("numero"));
            startActivity(ingreso);
            finish();
        }

        // En caso de que el código no sea el mismo el sistema enviará un TOAST para indicar el error
        else
        {
            Toast.makeText(this, "Codigo incorrecto",Toast.LENGTH_SHORT).show();
        }
    }
}
