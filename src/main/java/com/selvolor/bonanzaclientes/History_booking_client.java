/*
 * Lists the signed-in client's past trips in a RecyclerView that is fed live from the database.
 * The query and adapter are built in onStart, and the adapter listens only between onStart and
 * onStop.
 */
package com.selvolor.bonanzaclientes;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvolor.bonanzaclientes.adapters.HistoryBookingAdapter;
import com.selvolor.bonanzaclientes.modelos.Historybooking;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

public class History_booking_client extends AppCompatActivity {


    private RecyclerView mReciclerView;
    private HistoryBookingAdapter mAdapter;
    private SharedPreferences preferences;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_booking_client);

        mReciclerView = findViewById(R.id.recyclerViewHistory);
        preferences = getSharedPreferences("datos", MODE_PRIVATE);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mReciclerView.setLayoutManager(linearLayoutManager);


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Filters the trip history to entries whose idClient equals the id stored in the "datos"
        // preferences. With no stored id, the filter value is the string "false".
        Query query = FirebaseDatabase.getInstance().getReference().child("Historial_viajes/").orderByChild("idClient").equalTo(preferences.getString("id","false"));
        FirebaseRecyclerOptions<Historybooking> options = new FirebaseRecyclerOptions.Builder<Historybooking>().setQuery(query,Historybooking.class).build();
        // A new adapter is created on every start. startListening is what makes it fill the list
        // and follow later changes.
        mAdapter = new HistoryBookingAdapter(options,this);
        mReciclerView.setAdapter(mAdapter);
        mAdapter.startListening();
    }



    @Override
    protected  void  onStop(){
        super.onStop();
        // Stops the adapter's database listener while the screen is hidden. onStart always sets
        // mAdapter first, so it is not null here.
        mAdapter.stopListening();
    }
}
