/*
 * Shows the finished trip to the client, lets them rate it, saves the rating into the trip history
 * and then returns to navigationDrawer. onCreate reads the trip text and coordinates from the
 * Intent extras. It then starts two single reads, both keyed by the client id stored under "id" in
 * the "datos" preferences: one loads the client booking and builds mHistorybooking from it, the
 * other loads the price. The rating button and the back key run the same save: look up the history
 * record, update its rating if it exists or create it if not, and leave once the write succeeds.
 */
package com.selvolor.bonanzaclientes;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selvolor.bonanzaclientes.modelos.ClientBooking;
import com.selvolor.bonanzaclientes.modelos.Historybooking;
import com.selvolor.bonanzaclientes.modelos.SoftInputAssist;
import com.selvolor.bonanzaclientes.providers.ClientBookingProvider;
import com.selvolor.bonanzaclientes.providers.HistoyBookingProovider;
import com.selvolor.bonanzaclientes.retrofit.googleAPIprovider;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.Date;

public class Cafication_Driver extends AppCompatActivity {

    private TextView mTextVieworigin;
    private TextView mTextViewDestination;
    private String mextradestino;
    private String mextraorigen;
    private String mExtraidDriver;
    private RatingBar mRatingBar;
    private TextView Precio;
    /**
     * Last value reported by the rating bar. It stays 0 if the user never moves the bar, so 0 is
     * what gets saved in that case.
     */
    private float mCalification = 0f;
    private SharedPreferences preferences;
    private ClientBooking clientBooking;
    private ClientBookingProvider mClientBookingProvider;
    private Button mButtonCalification;
    /**
     * Built from clientBooking once it loads and null until then, which is why the button starts
     * disabled and the back key checks for null.
     */
    private Historybooking mHistorybooking;
    private HistoyBookingProovider mHistoyBookingProovider;
    private googleAPIprovider mGoogleApiProvider;
    private LatLng origenlatlng;
    private LatLng destinolatlng;
    private String durationText;
    private String distanceText;
    private String durationValue;
    private String distanceValue;

    private double     mextraoriginlat;
    private double     mextraoriginlng;
    private double     mextradestinolat;
    private double     mextradestinolng;
    private SoftInputAssist softInputAssist;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cafication__driver);

        // The same preferences file and "id" key that History_booking_client uses to find this
        // client's trips.
        preferences = getSharedPreferences("datos", MODE_PRIVATE);
        mTextVieworigin = findViewById(R.id.textVieworigincalification);
        mTextViewDestination = findViewById(R.id.textViewdestinocalification);
        mRatingBar = findViewById(R.id.ratingbarcalification);
        Precio = findViewById(R.id.textViewprecio);
        mButtonCalification = findViewById(R.id.btnCalificationDriver);
        mGoogleApiProvider =new googleAPIprovider(this);
        mextradestino = getIntent().getStringExtra("destino");
        mextraorigen = getIntent().getStringExtra("origen");
        mExtraidDriver = getIntent().getStringExtra("idDriver");
        // A missing extra defaults to 0, so an absent coordinate gives a point at 0,0 instead of
        // an error.
        mextraoriginlat = getIntent().getDoubleExtra("origin_lat",0);
        mextraoriginlng = getIntent().getDoubleExtra("origin_lng",0);
        origenlatlng = new LatLng(mextraoriginlat,mextraoriginlng);
        softInputAssist = new SoftInputAssist(this);
        mextradestinolat = getIntent().getDoubleExtra("destino_lat",0);
        mextradestinolng = getIntent().getDoubleExtra("destino_lng",0);
        destinolatlng= new LatLng(mextradestinolat, mextradestinolng);

        mClientBookingProvider = new ClientBookingProvider();
        mHistoyBookingProovider = new HistoyBookingProovider();

        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                mCalification = rating;
            }
        });

        mButtonCalification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the save starts so a second tap cannot begin a second write. It
                // is enabled again only if the history read is cancelled.
                mButtonCalification.setEnabled(false);
                calificate();
            }
        });
        // Rating needs the booking, so the button waits for it.
        mButtonCalification.setEnabled(false);
        getClientBooking();
     // Runs alongside getClientBooking, and neither read waits for the other.
     obtenerprecio();
    }

    private void getClientBooking(){

        mTextVieworigin.setText(mextraorigen);

        // With no stored id, the lookup key falls back to the literal string "false". A
        // single-value read fetches the booking once and does not follow later changes.
        mClientBookingProvider.getClientBookingProvider(preferences.getString("id","false")).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                clientBooking = snapshot.getValue(ClientBooking.class);
                mTextViewDestination.setText(clientBooking.getDestino());
                // Copies the booking field by field into a history record. The price is turned
                // into a String by concatenating it with an empty string.
                mHistorybooking = new Historybooking(
                        clientBooking.getIdHistorybooking(),
                        clientBooking.getIdClient(),
                        clientBooking.getIdDriver(),
                        clientBooking.getDestino(),
                        clientBooking.getOrigen(),
                        clientBooking.getTime(),
                       clientBooking.getKm(),
                        clientBooking.getStatus() ,
                        clientBooking.getOriginLat() ,
                        clientBooking.getOriginLng(),
                        clientBooking.getDestinoLat()  ,
                        clientBooking.getDetinoLng(),
                       clientBooking.getFechaservicio_inicio(),
                        clientBooking.getFechaservicio_final(),
                        clientBooking.getPrecio()+"");
                // Enabling the button only here ensures calificate never runs while
                // mHistorybooking is still null.
                mButtonCalification.setEnabled(true);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                Toast.makeText(Cafication_Driver.this, "No se pudo cargar el viaje", Toast.LENGTH_SHORT).show();
                // Without the booking the rating cannot be saved, so the screen returns to
                // navigationDrawer and closes itself.
                startActivity(new Intent(Cafication_Driver.this, navigationDrawer.class));
                finish();
            }
        });
    }

    /**
     * Stamps the rating and the current time in milliseconds on the history object. It then
     * updates or creates the record, depending on whether one already exists under its id.
     */
    private void calificate (){
        mHistorybooking.setCalificationClient(mCalification);
        mHistorybooking.setTimestamp(new Date().getTime());
        mHistoyBookingProovider.getHistoryBooking(mHistorybooking.getIdHistorybooking()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(snapshot.exists()){
                    // Existing record: only its id and the rating are passed, so the timestamp set
                    // above is not sent on this path.
                    mHistoyBookingProovider.updateCalificationDriver(mHistorybooking.getIdHistorybooking(),mCalification).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Intent intent = new Intent(Cafication_Driver.this, navigationDrawer.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                }else{
                    // New record: the whole object is written, including the rating and the
                    // timestamp.
                    mHistoyBookingProovider.create(mHistorybooking).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Intent intent = new Intent(Cafication_Driver.this, navigationDrawer.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Re-enabled so the user can retry after a failed read.
                mButtonCalification.setEnabled(true);
                Toast.makeText(Cafication_Driver.this, "No se pudo guardar la calificacion", Toast.LENGTH_SHORT).show();
            }
        });
    }



    /**
     * Reads the booking's price once and shows it with one decimal place.
     */
    public void obtenerprecio() {

        mClientBookingProvider.getPrecio(preferences.getString("id","false")).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String precio = snapshot.getValue().toString();
              // The stored value is parsed as a double and formatted with the default locale. For
              // example, 12.34 becomes "12.3", or "12,3" on a locale that uses a decimal comma.
              Precio.setText(String.format("%.1f",Double.parseDouble(precio)));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event != null) {
            // Back runs the same save as the rating button, but only once the booking has loaded.
            // Before that, nothing is written.
            if (keyCode == KeyEvent.KEYCODE_BACK && mHistorybooking != null) {
                mHistorybooking.setCalificationClient(mCalification);
                mHistorybooking.setTimestamp(new Date().getTime());
                mHistoyBookingProovider.getHistoryBooking(mHistorybooking.getIdHistorybooking()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if(snapshot.exists()){
                            mHistoyBookingProovider.updateCalificationDriver(mHistorybooking.getIdHistorybooking(),mCalification).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    Intent intent = new Intent(Cafication_Driver.this, navigationDrawer.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        }else{
                            mHistoyBookingProovider.create(mHistorybooking).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    Intent intent = new Intent(Cafication_Driver.this, navigationDrawer.class);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {

                    }
                });
            }
        }

        // The back key is always reported as handled, so the default back action never runs and
        // the screen closes only after a successful save. Other keys go to the superclass. For
        // example, pressing back before the booking loads has no visible effect.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
}
