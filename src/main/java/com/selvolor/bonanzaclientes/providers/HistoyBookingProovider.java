/*
 * Stores trip history records under Historial_viajes, each keyed by its own idHistorybooking
 * value. create writes a full record. updateCalificationDriver patches only the rating field, and
 * getHistoryBooking hands back a reference for reading one record. The driver reference is built
 * in the constructor alongside the history one.
 */
package com.selvolor.bonanzaclientes.providers;

import com.selvolor.bonanzaclientes.modelos.Historybooking;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

public class HistoyBookingProovider {

    private DatabaseReference mDatabase;
    private DatabaseReference mDatabaseDriver ;

    public HistoyBookingProovider() {
        mDatabase = FirebaseDatabase.getInstance().getReference().child("Historial_viajes/");
        mDatabaseDriver = FirebaseDatabase.getInstance().getReference().child("Users").child("Conductores");

    }

    public Task<Void> create(Historybooking historybooking){
        // setValue replaces any existing record with the same idHistorybooking, so that id must be
        // unique per trip.
        return mDatabase.child(historybooking.getIdHistorybooking()).setValue(historybooking);
    }

    /**
     * The rating passed in is stored under calificationClient, where Historybooking reads it.
     */
    public Task<Void> updateCalificationDriver(String idBooking, float calificationDriver){
        Map<String,Object> map = new HashMap();
        map.put("calificationClient", calificationDriver);
        // updateChildren leaves the other fields of the history record untouched.
        return  mDatabase.child(idBooking).updateChildren(map);
    }

    public  DatabaseReference getHistoryBooking(String idHistoryBooking){
        return mDatabase.child(idHistoryBooking);
    }
}
