/*
 * Wraps Firebase Realtime Database references for bookings, client and driver profiles,
 * cancellations, the client version entry, the info node and the database root. The constructor
 * builds every reference once. Write methods return the Firebase Task so callers can react to
 * completion. Getter methods return references that callers attach listeners to. Bookings are
 * keyed by client id, so each client has at most one node under ClientBooking.
 */
package com.selvolor.bonanzaclientes.providers;

import com.selvolor.bonanzaclientes.modelos.ClientBooking;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ClientBookingProvider {

    private  DatabaseReference mDatabaseclients;
    private DatabaseReference mDatabase;

    private  DatabaseReference mDatabaseEscuchador;

    private DatabaseReference mDatabaseDriver ;

    private DatabaseReference mDatabaseInfo ;

    private DatabaseReference mDatabaseversion ;

    private DatabaseReference mDatabasecancel;

    private DatabaseReference mDatabaseconductor_activo ;

    private DatabaseReference mDatabasemantenimiento ;

    public ClientBookingProvider() {


        mDatabaseclients = FirebaseDatabase.getInstance().getReference().child("Users").child("Clientes");

        mDatabase = FirebaseDatabase.getInstance().getReference().child("ClientBooking");


        mDatabaseEscuchador = FirebaseDatabase.getInstance().getReference().child("escuchador_localizacion");

        mDatabaseDriver = FirebaseDatabase.getInstance().getReference().child("Users").child("Conductores");

        mDatabaseInfo = FirebaseDatabase.getInstance().getReference().child("info");

        mDatabaseversion = FirebaseDatabase.getInstance().getReference().child("versiones").child("clientes").child("34");

        mDatabasecancel = FirebaseDatabase.getInstance().getReference().child("Cancelaciones");

        mDatabaseconductor_activo = FirebaseDatabase.getInstance().getReference().child("Conductores_activos");

        mDatabasemantenimiento = FirebaseDatabase.getInstance().getReference();
    }

    public Task<Void> create(ClientBooking clientBooking){
        // setValue replaces the whole node at the client's id, so creating a booking overwrites
        // any earlier booking that client still had.
        return mDatabase.child(clientBooking.getIdClient()).setValue(clientBooking);
    }

    public Task<Void> createCancel(ClientBooking clientBooking){
        // push().getKey() only generates a unique, time-ordered key locally and writes nothing to
        // ClientBooking; using it under Cancelaciones gives each cancellation its own child
        // instead of overwriting.
        String id = mDatabase.push().getKey();
        return mDatabasecancel.child(id).setValue(clientBooking);
    }

    public Task<Void> updateStatus(String idClient, String status){
        Map<String,Object> map = new HashMap<>();
        map.put("status",status);
        // updateChildren touches only the status field, leaving the rest of the booking intact.
        return mDatabase.child(idClient).updateChildren(map);
    }

    public DatabaseReference getStatus(String idClient){
        // Callers attach a listener to this reference to follow status changes made by either
        // side.
        return mDatabase.child(idClient).child("status");
    }

    public DatabaseReference getMantenimiento(){
        // The maintenance flag is read from the top-level mantenimiento child of the root
        // reference.
        return mDatabasemantenimiento.child("mantenimiento");
    }

    public DatabaseReference getversion(){
        return mDatabaseversion;
    }

    public Task<Void> updateIdHistoryBooking(String idClient, double precio, String destino){
        Map<String,Object> map = new HashMap<>();
        // The pattern gives a 12-hour hour with no AM/PM marker, then minutes, seconds and
        // milliseconds, followed by an underscore and the year-month-day date.
        map.put("idHistorybooking", new SimpleDateFormat("hh:mm:ss:SSS_yyyy-MM-dd").format(new Date()));
        map.put("precio", precio);
        map.put("destino", destino);
        // Unlike idHistorybooking, this timestamp uses the 24-hour HH hour and puts the date
        // first.
        map.put("fechaservicio_final",new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()));
        return mDatabase.child(idClient).updateChildren(map);


    }

    public DatabaseReference getTime(String idClient){
        return mDatabase.child(idClient).child("time");
    }

    public DatabaseReference getPrecio(String idClient){
        return mDatabase.child(idClient).child("precio");
    }

    public DatabaseReference getInfo(){
        return mDatabaseInfo;
    }

    public Task<Void> updateEscuchador(){
        // A fresh push key is written under escuchador_localizacion/id_escuchador. The value
        // changes on every call, so any listener on that node fires each time.
        String idPush =  mDatabase.push().getKey();
        Map<String,Object> map = new HashMap<>();
        map.put("id_escuchador",idPush);
        return mDatabaseEscuchador.updateChildren(map);



    }

    public Task<Void> setNumber(String number, String idpush){
        Map<String,Object> map = new HashMap<>();
        map.put("mensaje", number);
        map.put("numero", idpush);
        // setValue replaces the whole mensajes node. The number argument is stored under mensaje
        // and idpush under numero.
        return mDatabasemantenimiento.child("mensajes").setValue(map);

    }

    public DatabaseReference getDriverBooking(String idDriver){
        return mDatabaseDriver.child(idDriver);
    }

    public DatabaseReference getClientBookingProvider(String idClient){
        return mDatabase.child(idClient);
    }

    public DatabaseReference getCancelarbooking(String idClient){
        return mDatabasecancel.child(idClient);
    }

    public Task<Void> delete(String idClient){
        // Removes the entire booking node for the client, status included.
        return mDatabase.child(idClient).removeValue();
    }

    public Task<Void> updateUser(String idClient, String imagen, String nombre, String apellidos){
        Map<String,Object> map = new HashMap<>();
        map.put("imagen", imagen);
        map.put("nombre", nombre);
        map.put("apellidos", apellidos);


        // Only the three profile fields change; other fields under the client's Users/Clientes
        // node stay as they are.
        return mDatabaseclients.child(idClient).updateChildren(map);
    }

    public Task<Void> updatecancel(String idClient,int num){
        Map<String,Object> map = new HashMap<>();
        // The stored count is replaced, not incremented, so the caller must pass the already
        // computed new value.
        map.put("cancelaciones_disponibles", num);


        return mDatabaseclients.child(idClient).updateChildren(map);
    }

    public DatabaseReference getimage(String idClient){
        return mDatabaseclients.child(idClient).child("imagen");
    }
    public DatabaseReference getcancelaciones(String idClient){
        return mDatabaseclients.child(idClient).child("cancelaciones_disponibles");
    }
}
