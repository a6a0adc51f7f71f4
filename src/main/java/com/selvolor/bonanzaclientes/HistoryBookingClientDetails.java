/*
 * Shows one past trip: its origin, its destination, the client's rating and the driver's name and
 * photo. onCreate binds the views and reads the history id from the "idHistoryBooking" extra.
 * getHistoryBooking then reads that record once and uses the driver id inside it for a second
 * single read of the driver's data. Tapping the round back image just closes the screen.
 */
package com.selvolor.bonanzaclientes;

import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selvolor.bonanzaclientes.modelos.Historybooking;
import com.selvolor.bonanzaclientes.providers.ClientBookingProvider;
import com.selvolor.bonanzaclientes.providers.HistoyBookingProovider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class HistoryBookingClientDetails extends AppCompatActivity {

    private TextView mTextViewname;
    private TextView mTextViewOrigin;
    private TextView mTextViewdestino;
    private TextView mTextViewStar;
    private RatingBar mratingBardetails;

    private CircleImageView mCircleimage;
    private CircleImageView mCircleimageback;
    private TextView mTextviewfinal;
    private TextView mTextviewinicio;
    private TextView mTextviewfecha;

    private String idHistoryBooking;
    private HistoyBookingProovider mHistoryBookingProvider;
    private ClientBookingProvider mDriverProvider;
    private String nameDriver;
    private String image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_booking_client_details);

        mTextViewname = findViewById(R.id.textViewNameBooking);
        mTextViewOrigin = findViewById(R.id.textViewOringbooking);
        mTextViewdestino = findViewById(R.id.textViewDestinobooking);
        mTextViewStar = findViewById(R.id.textViewstarbooking);
        mratingBardetails= findViewById(R.id.Ratingbardetails);
        mCircleimage = findViewById(R.id.circleimageviewdetails);
        mCircleimageback = findViewById(R.id.circleImageBack);
        mTextviewfecha = findViewById(R.id.fecha);
        mTextviewinicio = findViewById(R.id.fecha_inicio);

        mCircleimageback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Read after the views are set up but before the query, which uses it as the history key.
        idHistoryBooking = getIntent().getStringExtra("idHistoryBooking");
        mHistoryBookingProvider = new HistoyBookingProovider();
        mDriverProvider = new ClientBookingProvider();
        getHistoryBooking();

    }

    /**
     * Two chained single reads. The driver lookup starts only inside the history callback, because
     * it needs the driver id from that record. Nothing is filled in if the record does not exist
     * or a read is cancelled.
     */
    private void getHistoryBooking() {
        mHistoryBookingProvider.getHistoryBooking(idHistoryBooking).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    Historybooking historybooking = snapshot.getValue(Historybooking.class);
                    mTextViewOrigin.setText(historybooking.getOrigen());
                    mTextViewdestino.setText(historybooking.getDestino());

                    // Checking for the child separates an unsent rating from a stored one, so the
                    // fallback text is shown instead of a number.
                    if (snapshot.hasChild("calificationClient")) {
                        mTextViewStar.setText("Tu calificacion2: " + historybooking.getCalificationClient());
                        // Cast to float because the RatingBar takes a float.
                        mratingBardetails.setRating((float) historybooking.getCalificationClient());
                    } else {
                        mTextViewStar.setText("No enviaste una calificacion");
                    }


                    // Driver data is read through the client booking provider, keyed by the driver
                    // id from the history record.
                    mDriverProvider.getDriverBooking(historybooking.getIdDriver()).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            if (snapshot.exists()){
                                nameDriver = snapshot.child("nombre").getValue().toString();
                                // The name is shown in upper case, so "pedro" is displayed as
                                // "PEDRO".
                                mTextViewname.setText(nameDriver.toUpperCase());

                                // The photo is loaded only when the driver record has an "imagen"
                                // child; otherwise the image from the layout stays in place.
                                if (snapshot.hasChild("imagen")){
                                    image = snapshot.child("imagen").getValue().toString();
                                    Picasso.get().load(image).into(mCircleimage);
                                }

                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {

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
