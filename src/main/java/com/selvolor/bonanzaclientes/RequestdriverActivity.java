/*
 * Runs one ride request from the client side, from searching for a driver to either an accepted
 * trip or a cancellation. It reads the trip's origin and destination from the Intent, then chooses
 * a search by whether the origin lies inside a fixed polygon. Inside, it chains server POSTs
 * through Volley; outside, it runs a GeoFire query whose radius grows until a driver key appears.
 * When a driver is picked, it writes a booking to Firebase, pushes an FCM request to that driver,
 * tracks the driver's location with a route and time label, and listens to the booking status. A
 * one-second Handler tick gives each offered driver 20 seconds before the search moves on. An
 * "accept" status opens MapClientBookingActivity, while the Cancel button or Back deletes the
 * booking and returns to navigationDrawer.
 */
package com.selvolor.bonanzaclientes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.selvolor.bonanzaclientes.modelos.ClientBooking;
import com.selvolor.bonanzaclientes.modelos.FCMBody;
import com.selvolor.bonanzaclientes.modelos.FCMResponse;
import com.selvolor.bonanzaclientes.modelos.LatLngInterpolator;
import com.selvolor.bonanzaclientes.modelos.idDriver;
import com.selvolor.bonanzaclientes.providers.ClientBookingProvider;
import com.selvolor.bonanzaclientes.providers.GeofireProvider;
import com.selvolor.bonanzaclientes.providers.NotificationProvider;
import com.selvolor.bonanzaclientes.providers.TokenProvider;
import com.selvolor.bonanzaclientes.retrofit.googleAPIprovider;
import com.selvolor.bonanzaclientes.utils.CarMoveAnim;
import com.selvolor.bonanzaclientes.utils.DecodePoints;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.ui.IconGenerator;

import dmax.dialog.SpotsDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Implements OnMapReadyCallback so that onMapReady supplies mMap; every marker, polyline and
 * camera call below goes through that field once the map is ready.
 */
public class RequestdriverActivity extends AppCompatActivity implements OnMapReadyCallback {
    private SupportMapFragment mMapfragment;
    private GoogleMap mMap;
    private Button mButtonCancel;
    private GeofireProvider mGeofireProvider;
    private ValueEventListener mListener;
    // The offered driver's location listener, kept apart from the status listener in mListener.
    private ValueEventListener mDriverListener;
    private DatabaseReference mDriverLocation;
    private String mextraorigen;
    private String mextradestino;
    private String tiempo;
    private double mextraoriginlat;
    private double mextraoriginlng;
    private LatLng origenlatlng;
    private LatLng destinolatlng;
    private TextView mTextViewLookingfor;
    /**
     * Search radius passed to getActiveDrivers. It starts at 0.01, grows by 0.01 after each query
     * round that finds no usable key, and the radius search stops once it exceeds 15.
     */
    private double mradio=0.01;
    /**
     * Set true in onKeyEntered so further keys from the same query are ignored. The timeout and
     * "cancel" paths set it back to false before a new radius search.
     */
    private boolean mDriverFound=false;
    /**
     * Stays "-1" until a driver is picked. It then feeds createClienteBooking and every token
     * lookup, so cancel pushes reach the most recently offered driver.
     */
    private String mIdDriverFound="-1";
    private LatLng mDriverlatlng;
    private Marker mMarkerDriver;
    private  double mextradestinolat;
    private double mextradestinolng;
    private ClientBookingProvider clientBookingProvider;
    private NotificationProvider mNotificationProvider;
    private TokenProvider mtokenProvider;
    private Gson gson;
    /**
     * The route is drawn alternately into these two fields; updatePolyline adds the new one and
     * removes the other, so one route line stays on the map.
     */
    private Polyline polyline,polyline2;
    private googleAPIprovider mGoogleApiProvider;
    /**
     * Route points decoded from the directions response; updatePolyline and the time label
     * position both read them.
     */
    private List<LatLng> mPolylinelist;
    private PolylineOptions mpolylineOptions;
    private LatLngInterpolator.Linear mLatLngInterpolator;
    /**
     * Previous driver position. While it is null, the first location update creates the marker;
     * after that, updates animate the marker from this point.
     */
    private LatLng driverold;
    /**
     * Single "Faltan ..." time label marker; addIcon removes it before placing a new one.
     */
    private Marker markertime;
    private LottieAnimationView mAnimation;
    private String distanceText;
    private String durationText;
    private String  distancia;
//----------geocerca------------------
    private LatLng punto11 = new LatLng(19.641216,-101.198628);
    private LatLng punto12 = new LatLng(19.631798,-101.195324);
    private LatLng punto13 = new LatLng(19.630707,-101.187513);
    private LatLng punto14 = new LatLng(19.630707,-101.161689);
    private LatLng punto15 = new LatLng(19.642893,-101.148965);
    private LatLng punto16 = new LatLng(19.671708,-101.150510);
    private LatLng punto17 = new LatLng(19.678376,-101.163857);
    private LatLng punto18 = new LatLng(19.677245,-101.178834);
    private LatLng punto19 = new LatLng(19.677346,-101.183297);
    private LatLng punto110 = new LatLng(19.677816,-101.185808);
    private LatLng punto111 = new LatLng(19.678159,-101.186570);
    private LatLng punto112 = new LatLng(19.677684,-101.188056);
    private LatLng punto113 = new LatLng(19.677633,-101.188587);
    private LatLng punto114 = new LatLng(19.678689,-101.189789);
    private LatLng punto115 = new LatLng(19.679906,-101.192600);
    private LatLng punto116 = new LatLng(19.680537,-101.194832);
    private LatLng punto117 = new LatLng(19.680466,-101.195722);
    private LatLng punto118 = new LatLng(19.680537,-101.197578);
    private LatLng punto119 = new LatLng(19.680537,-101.197578);
    private LatLng punto120 = new LatLng(19.680734,-101.200378);
    private LatLng punto121 = new LatLng(19.680426,-101.200866);
    private LatLng punto122 = new LatLng(19.676183,-101.202330);
    private LatLng punto123 = new LatLng(19.675385,-101.202770);
    private LatLng punto124 = new LatLng(19.675132,-101.202963);
    private LatLng punto125 = new LatLng(19.671808,-101.208875);
    private LatLng punto126 = new LatLng(19.668070,-101.208414);
    private LatLng punto127 = new LatLng(19.664958,-101.206000);
    private LatLng punto128 = new LatLng(19.663705,-101.208714);
    private LatLng punto129 = new LatLng(19.661199,-101.218799);
    private LatLng punto130 = new LatLng(19.661128,-101.221513);
    private LatLng punto131 = new LatLng(19.657824,-101.222344);
    private LatLng punto132 = new LatLng(19.645366,-101.219104);
    private LatLng punto133 = new LatLng(19.645123,-101.209341);
    private LatLng punto134 = new LatLng(19.641216,-101.198628);

    /**
     * True when the origin lies in the polygon. The timeout and "cancel" paths read it to restart
     * the server search instead of the radius search.
     */
    private boolean geocercadentro;
    /**
     * Taken from the "geocercacheck" extra and forwarded unchanged to MapClientBookingActivity on
     * accept.
     */
    private String geocercadentro2;

    /**
     * 34 entries. Polygon edges join consecutive entries, so reordering them changes the shape
     * tested in onCreate.
     */
    private LatLng[] puntosGeocerca = {punto11,punto12,punto13,punto14,punto15,punto16,punto17,punto18,punto19,punto110,punto111,punto112,punto113,punto114,punto115,punto116,punto117,punto118,punto119,punto120,punto121,punto122,punto123,punto124,punto125,punto126,punto127,punto128, punto129, punto130, punto131, punto132, punto133, punto134};
    private int height2;
    private int width2;
    /**
     * Every route line added by updatePolyline. Before each new line is listed, all lines in the
     * list are removed from the map.
     */
    private ArrayList<Polyline> polyLines = new ArrayList<>();
    /**
     * The "datos" preferences file. It holds the client id under "id", which keys the booking and
     * its status, plus the saved list of asked drivers.
     */
    private SharedPreferences preferences;
    /**
     * Incremented before each repeated server search.
     */
    private int turno = 1;
    /**
     * Ids of every driver already offered this trip. onKeyEntered skips them, and the list is
     * saved on accept so a later request starts with them excluded.
     */
    private ArrayList<String> idchoferescancelados= new ArrayList<String>();
    /**
     * Lets an "accept" status start MapClientBookingActivity once, even if the status listener
     * fires again before the activity finishes.
     */
    private boolean staracti = true;
    /**
     * One-shot guard shared by the 20-second timeout and the "cancel" status. Whichever sees it
     * true first clears it and moves on to the next driver, so one offer never triggers two
     * searches. createClienteBooking sets it true again when the next booking is written.
     */
    private boolean check= true;
    /**
     * True while searching. Cancel and Back set it false so both search methods return at once and
     * cancelRequest takes the sendNotificationCancelback path.
     */
    private boolean notificationcancelcheck = true;
    private idDriver dato;
    /**
     * Server-side cursor. The search sends id2 + 1, so the first request sends "0", and a reply
     * whose id2 is "5" makes the next request send "6".
     */
    private String id2= "-1";

    /**
     * Ticks counted by runnable; it resets to 0 at 20 and at every restart or stop.
     */
    int mSeconds = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, the
     * main thread, so runnable may touch views and start searches.
     */
    Handler mHandler = new Handler();

    /**
     * Offer timeout. Each tick adds one, and at 20 ticks the offer expires: the current driver
     * gets a cancel push and the search chosen by geocercadentro runs again, but only if check
     * still allows it.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            mSeconds++;
             if (mSeconds==20){
                 mSeconds=0;
                 if (check){
                 check = false;
                 sendNotificationCancelback();
                 if (geocercadentro){

                     turno++;
                     busquedaconductordentro();

                 }else {

                     mDriverFound = false;
                     getClosestDriver();

                 }
                 }
             }
            // The tick re-posts itself every time, so only removeCallbacks(runnable) stops the
            // loop. Every start site removes it first so two chains never run at once.
            mHandler.postDelayed(runnable,1000);
        }
    };
    private int mMinutes = 0;
    private boolean mSecondsisOver = false;
    /**
     * Cleared on cancel, Back and accept so that late onKeyEntered calls from queries still
     * running offer nobody.
     */
    private boolean cancelcheck = true;
    /**
     * Reads the trip extras and the saved driver list, wires the Cancel button, then starts the
     * first search, either server-side or radius, depending on whether the origin lies in the
     * polygon.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_requestdriver);

        // The map arrives asynchronously in onMapReady; until then mMap is null, and the drawing
        // code depends on it being set.
        mMapfragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mMapfragment.getMapAsync(this);
        mTextViewLookingfor=findViewById(R.id.textViewLokingfor);
        mButtonCancel=findViewById(R.id.Cancelar);

        mGeofireProvider=new GeofireProvider("Conductores_activos");
        mNotificationProvider=new NotificationProvider();
        mtokenProvider= new TokenProvider();
        mGoogleApiProvider= new googleAPIprovider(RequestdriverActivity.this);


        // Missing coordinate extras default to 0, which puts the point at latitude 0, longitude 0.
        mextraoriginlat=getIntent().getDoubleExtra("origin_lat",0);
        mextraoriginlng=getIntent().getDoubleExtra("origin_lng",0);
        origenlatlng=new LatLng(mextraoriginlat,mextraoriginlng);

        // Screen size in pixels, used later to pad the camera bounds in getDriverLocation.
        height2 = getResources().getDisplayMetrics().heightPixels;
        width2 = getResources().getDisplayMetrics().widthPixels;

        clientBookingProvider= new ClientBookingProvider();
        clientBookingProvider.updateEscuchador();
//-------extras-----------
        mextradestinolat=getIntent().getDoubleExtra("destino_lat",0);
        mextradestinolng=getIntent().getDoubleExtra("destino_lng",0);
        destinolatlng= new LatLng(mextradestinolat,mextradestinolng);
        mextradestino=getIntent().getStringExtra("destino");
        mextraorigen= getIntent().getStringExtra("origen");
        geocercadentro2= getIntent().getStringExtra("geocercacheck");
        distancia= getIntent().getStringExtra("distancia");
        tiempo= getIntent().getStringExtra("tiempo");
        // Must be set before getArrayList, which reads from it, and before any use of the "id"
        // key.
        preferences = getSharedPreferences("datos", Context.MODE_PRIVATE);
        // Drivers already asked for this trip (saved when one accepted) are not asked again.
        ArrayList<String> asked = getArrayList();
        if (asked != null) {
            idchoferescancelados = asked;
        }
        // Cancel button. notificationcancelcheck is cleared before cancelRequest() so the search
        // methods stop, and the delete callback then takes the sendNotificationCancelback path.
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A non-cancelable progress dialog keeps the user from tapping again while the
                // booking is deleted and the activity switches.
                AlertDialog mdialog=new SpotsDialog.Builder().setContext(RequestdriverActivity.this).setMessage("Espere un momento por favor").build();
                mdialog.show();
                mdialog.setCancelable(false);

                // The timer stops before the delete so a timeout cannot start a new offer while
                // cancelling.
                mHandler.removeCallbacks(runnable);
                mSeconds = 0;
                notificationcancelcheck = false;
                cancelRequest();

                // mListener is set only after a booking write succeeds, so a non-null value means
                // a booking was created and its status is being watched.
                if (mListener != null) {

                    cancelcheck=false;
                    mHandler.removeCallbacks(runnable);
                    mSeconds = 0;
                    clientBookingProvider.getStatus(preferences.getString("id","false")).removeEventListener(mListener);
                    Intent i = new Intent(RequestdriverActivity.this, navigationDrawer.class);
                    mGeofireProvider.getActiveDrivers(origenlatlng, mradio).removeAllListeners();

                    // NEW_TASK together with CLEAR_TASK clears the task stack, so Back from
                    // navigationDrawer does not return to this request.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);//limpia
                    startActivity(i);
                    finish();
                }else {
                    if (mListener != null) {
                        clientBookingProvider.getStatus(preferences.getString("id","false")).removeEventListener(mListener);
                    }
                    cancelcheck=false;
                    mHandler.removeCallbacks(runnable);
                    mSeconds = 0;
                    Intent i = new Intent(RequestdriverActivity.this, navigationDrawer.class);

                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);//limpia
                    mGeofireProvider.getActiveDrivers(origenlatlng, mradio).removeAllListeners();

                    startActivity(i);
                    finish();
                }
            }

        });
        //----------geocerca------------

        if (PolyUtil.containsLocation(origenlatlng, Arrays.asList(puntosGeocerca), false)) {
            geocercadentro = true;
            busquedaconductordentro();

        } else {
            geocercadentro = false;
            getClosestDriver();
        }
    }
    /**
     * Stores the list as Gson JSON under a fixed key that getArrayList reads. apply() writes
     * asynchronously, so the activity can finish right after this call.
     */
    public void saveArrayList(ArrayList<String> list) {
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        editor.putString("", json);
        editor.apply();
    }

    /**
     * Reads the list saved by saveArrayList. With nothing stored, the default "null" parses to
     * null under Gson, which is why onCreate checks for null before using the result.
     */
    public ArrayList<String> getArrayList() {
        Gson gson = new Gson();
        String json = preferences.getString("", "null");
        return gson.fromJson(json, new TypeToken<ArrayList<String>>() {
        }.getType());
    }
    /**
     * Server-side candidate search. Three POSTs with different "accion" values are tried in order.
     * An empty body means no candidate, and the next request is sent. After all three come back
     * empty, or when one fails, the radius search takes over.
     */
    private void busquedaconductordentro() {

// Does nothing once a cancel has begun, so a timeout or "cancel" status after the user cancelled
// starts no new request.
if (notificationcancelcheck) {
    String comando4 = getString(R.string.ip);

    StringRequest stringRequest4 = new StringRequest(Request.Method.POST, comando4, new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {

            // A non-empty body is taken as one driver record; an empty body passes on to the next
            // "accion".
            if (!response.isEmpty()){

                geocercadentro = true;

                // The driver key comes from getId and the server cursor from getId2; the next
                // round sends id2 + 1 so the server can move past this candidate.
                gson = new Gson();
                dato = gson.fromJson(response, idDriver.class);

                mIdDriverFound = dato.getId();
                id2 = dato.getId2();
                // Recorded so the radius search fallback will not offer the same driver again.
                idchoferescancelados.add(mIdDriverFound);
                // The booking is written first so the pushed request points at an existing record.
                // The location listener then starts drawing the driver on the map.
                createClienteBooking();
                sendNotification();
                getDriverLocation(mIdDriverFound);
                mTextViewLookingfor.setText("CONDUCTOR ENCONTRADO\nESPERANDO RESPUESTA");

                // Restarts the 20-second window for this new offer.
                mHandler.removeCallbacks(runnable);
                mSeconds = 0;
                mHandler.postDelayed(runnable, 1000);

            }else {
                String comando5 = getString(R.string.ip);


                StringRequest stringRequest5 = new StringRequest(Request.Method.POST, comando5, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!response.isEmpty()) {


                            geocercadentro = true;
                            gson = new Gson();
                            dato = gson.fromJson(response, idDriver.class);
                            mIdDriverFound = dato.getId();
                            id2 = dato.getId2();
                            idchoferescancelados.add(mIdDriverFound);
                            createClienteBooking();
                            sendNotification();
                            getDriverLocation(mIdDriverFound);
                            mTextViewLookingfor.setText("CONDUCTOR ENCONTRADO\nESPERANDO RESPUESTA");

                            mHandler.removeCallbacks(runnable);
                            mSeconds = 0;
                            mHandler.postDelayed(runnable, 1000);


                        } else {
                            String comando6 = getString(R.string.ip);

                            StringRequest stringRequest6 = new StringRequest(Request.Method.POST, comando6, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {

                                    if (!response.isEmpty()) {
                                        geocercadentro = true;
                                        gson = new Gson();
                                        dato = gson.fromJson(response, idDriver.class);
                                        mIdDriverFound = dato.getId();
                                        id2 = dato.getId2();
                                        idchoferescancelados.add(mIdDriverFound);
                                        createClienteBooking();
                                        sendNotification();
                                        getDriverLocation(mIdDriverFound);
                                        mTextViewLookingfor.setText("CONDUCTOR ENCONTRADO\nESPERANDO RESPUESTA");

                                        mHandler.removeCallbacks(runnable);
                                        mSeconds = 0;
                                        mHandler.postDelayed(runnable, 1000);

                                    } else {
                                        // After all three actions come back empty, the radius
                                        // search takes over; mDriverFound is reset so onKeyEntered
                                        // can pick a key.
                                        mDriverFound = false;
                                        geocercadentro = true;
                                        getClosestDriver();
                                    }

                                }

                            }, new Response.ErrorListener() {
                                // A failed request is taken as nobody found.
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    mDriverFound = false;
                                    getClosestDriver();
                                }
                            }) {
                                @Override
                                protected Map<String, String> getParams() throws AuthFailureError {
                                    Map<String, String> parametros = new HashMap<>();
                                    parametros.put("accion", "Buscar_unidad_serviciob3");
                                    // getParams runs when Volley sends the request, so it reads
                                    // id2 at that moment. Integer.parseInt throws if id2 is not
                                    // numeric text.
                                    parametros.put("id", String.valueOf(Integer.parseInt(id2) + 1));
                                    return parametros;
                                }
                            };
                            volleysingleton.getInstanciavolley(RequestdriverActivity.this).addToRequestQueue(stringRequest6);


                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mDriverFound = false;
                        getClosestDriver();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        Map<String, String> parametros = new HashMap<>();
                        parametros.put("accion", "Buscar_unidad_serviciob2");
                        parametros.put("id", String.valueOf(Integer.parseInt(id2) + 1));
                        return parametros;
                    }
                };
                volleysingleton.getInstanciavolley(RequestdriverActivity.this).addToRequestQueue(stringRequest5);
            }

        }
    }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            mDriverFound = false;
            getClosestDriver();
        }
    }) {
        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            Map<String, String> parametros = new HashMap<>();
            parametros.put("accion", "Buscar_unidad_servicio");
            parametros.put("id", String.valueOf(Integer.parseInt(id2) + 1));
            return parametros;
        }
    };
    // Volley delivers the listeners on the main thread, so the UI updates and Handler posts inside
    // them are safe there.
    volleysingleton.getInstanciavolley(RequestdriverActivity.this).addToRequestQueue(stringRequest4);

}
    }
    /**
     * Deletes the booking stored under the client id. Only after the delete succeeds is the
     * current driver notified, on the path chosen by notificationcancelcheck.
     */
    private void cancelRequest(){
        // The booking is stored under the client id; if "id" is missing, the lookup uses the
        // literal "false".
        clientBookingProvider.delete(preferences.getString("id","false")).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                if (notificationcancelcheck) {
                    sendNotificationCancel();
                } else {
                    sendNotificationCancelback();
                }
            }
        });
    }

    /**
     * Sends a "VIAJE CANCELADO" push to the current driver and does nothing else. It runs when an
     * offer times out, when the status turns "cancel", and after a user cancel deletes the
     * booking. Without a "token" child it sends nothing.
     */
    private void sendNotificationCancelback() {
        mtokenProvider.getToken(mIdDriverFound).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot!=null){
                    if (snapshot.exists()){
                        if (snapshot.hasChild("token")) {
                            // The driver's FCM registration token; the push is addressed to it.
                            String token = snapshot.child("token").getValue().toString();
                            Map<String, String> map = new HashMap<>();
                            map.put("title", "VIAJE CANCELADO");
                            map.put("body", "El cliente cancelo la solicitud");
                            FCMBody fcmBody = new FCMBody(token, "high", "4500s", map);
                            mNotificationProvider.sendNotification(fcmBody).enqueue(new Callback<FCMResponse>() {
                                @Override
                                public void onResponse(Call<FCMResponse> call, retrofit2.Response<FCMResponse> response) {
                                }

                                @Override
                                public void onFailure(Call<FCMResponse> call, Throwable t) {
                                    Log.d("Error", t.getMessage());
                                }
                            });

                        }
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }
    /**
     * Requests directions from the driver to the client, then draws the overview polyline and a
     * label with the leg's duration text. It uses only routes[0] and legs[0]; an empty route list,
     * a missing field or a null body throws inside the try and is only logged.
     */
    private void drawRoute(LatLng originlatlng, LatLng destinolatlng) {

        mGoogleApiProvider.getDirections(originlatlng, destinolatlng).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                try {
                    JSONObject jsonObject= new JSONObject(response.body());
                    JSONArray jsonArray=jsonObject.getJSONArray("routes");
                    JSONObject ruta= jsonArray.getJSONObject(0);
                    JSONObject polylines= ruta.getJSONObject("overview_polyline");
                    String points=polylines.getString("points");
                    // Decodes the encoded polyline string into map points.
                    mPolylinelist=DecodePoints.decodePoly(points);
                    updatePolyline();

                    JSONArray legs=ruta.getJSONArray("legs");
                    JSONObject leg= legs.getJSONObject(0);
                    JSONObject distance=leg.getJSONObject("distance");
                    JSONObject duration=leg.getJSONObject("duration");
                    // distanceText is kept in a field, but only durationText appears on the label.
                    distanceText=distance.getString("text");
                    durationText=duration.getString("text");

                    // Picks a point near the middle of the route for the label. For 7 points, 7/2
                    // is 3 by integer division, minus 0.5 gives 2.5, and the cast makes index 2;
                    // for 8 points the index is 8/2 = 4.
                    if (mPolylinelist.size() % 2 >0){
                        IconGenerator iconFactory = new IconGenerator(RequestdriverActivity.this);
                        iconFactory.setRotation(90);
                        iconFactory.setContentRotation(-90);
                        iconFactory.setBackground(getResources().getDrawable(R.color.BlueV));
                        iconFactory.setStyle(IconGenerator.STYLE_BLUE);

                        // IconGenerator renders the text to a bitmap; the rotation pair turns the
                        // bubble while keeping the text upright relative to it.
                        addIcon(iconFactory, "Faltan "+durationText,mPolylinelist.get((int) (mPolylinelist.size()/2-0.5)));
                    }else {

                        IconGenerator iconFactory = new IconGenerator(RequestdriverActivity.this);
                        iconFactory.setRotation(90);
                        iconFactory.setContentRotation(-90);
                        iconFactory.setBackground(getResources().getDrawable(R.color.BlueV));
                        iconFactory.setStyle(IconGenerator.STYLE_BLUE);
                        addIcon(iconFactory, "Faltan "+durationText,mPolylinelist.get(mPolylinelist.size()/2));
                    }

                } catch (Exception e) {
                    Log.d("Error", "Error econtrado" + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });

    }
    /**
     * Draws mPolylinelist as a blue line. The new line is added before the old one is removed, so
     * the route never disappears between updates. An empty list leaves the current line as it is.
     */
    private void updatePolyline(){
        try {
            if (mPolylinelist.size()>0){
                mpolylineOptions = new PolylineOptions();
                mpolylineOptions.color(Color.BLUE);
                mpolylineOptions.width(7f);

                mpolylineOptions.addAll(mPolylinelist);

                // Toggles between the two fields. When polyline is empty, the new line goes there
                // and polyline2 is cleared; otherwise the new line goes into polyline2 and
                // polyline is cleared.
                if (polyline ==null){

                    polyline=mMap.addPolyline(mpolylineOptions);


                    if (polyLines.size() > 0) {

                        // Removes every previously listed line, including the one shown now; the
                        // new line is added to the list only after this loop, so it survives.
                        for (Polyline line : polyLines) {
                            line.remove();
                        }
                    }
                    polyLines.add(polyline);

                    if (polyline2!=null) {
                        polyline2.remove();
                        polyline2 = null;
                    }
                }else {
                    polyline2=mMap.addPolyline(mpolylineOptions);

                    if (polyLines.size() > 0) {
                        for (Polyline line : polyLines) {
                            line.remove();
                        }
                    }
                    polyLines.add(polyline2);
                    if (polyline!=null){

                        polyline.remove();
                        polyline=null;
                    }
                }

            }
        }catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }
    /**
     * Keeps one time label on the map by removing the previous marker first. The anchor comes from
     * the generator so the rotated bubble points at the given position.
     */
    private void addIcon(IconGenerator iconFactory, CharSequence text, LatLng position) {
        if (markertime != null) {
            markertime.remove();
        }

        MarkerOptions markerOptions = new MarkerOptions().
                icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(text))).
                position(position).
                anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());

        markertime = mMap.addMarker(markerOptions);
    }


    /**
     * Cancel push that also leaves the screen. When the driver has a token, it stops the timer,
     * sends the push, and, once FCM returns a non-null body, detaches the status listener and
     * opens navigationDrawer. If the snapshot is missing or the call fails, it does not navigate.
     */
    private void sendNotificationCancel() {
        mtokenProvider.getToken(mIdDriverFound).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    mHandler.removeCallbacks(runnable);
                    mSeconds = 0;
                    String token = snapshot.child("token").getValue().toString();
                    Map<String, String> map = new HashMap<>();
                    map.put("title", "VIAJE CANCELADO");
                    map.put("body", "El cliente cancelo la solicitud");
                    FCMBody fcmBody = new FCMBody(token, "high", "4500s", map);
                    mNotificationProvider.sendNotification(fcmBody).enqueue(new Callback<FCMResponse>() {
                        @Override
                        public void onResponse(Call<FCMResponse> call, retrofit2.Response<FCMResponse> response) {
                            FCMResponse fcmResponse = response.body();
                            if (fcmResponse != null) {

                                if (mListener != null) {
                                    clientBookingProvider.getStatus(preferences.getString("id","false")).removeEventListener(mListener);
                                }
                                cancelcheck=false;
                                mHandler.removeCallbacks(runnable);
                                mSeconds = 0;
                                Intent i = new Intent(RequestdriverActivity.this, navigationDrawer.class);

                                startActivity(i);
                                finish();


                            }
                        }

                        @Override
                        public void onFailure(Call<FCMResponse> call, Throwable t) {
                            Log.d("Error", t.getMessage());
                        }
                    });


                }
            }


            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }

        });
    }

    /**
     * Expanding radius search. Each call opens a new query at the current mradio; onKeyEntered may
     * pick the first driver not yet asked, and onGeoQueryReady either grows the radius and calls
     * this method again or stops. From 0.01, each step adds the float 0.01f, so passing 15 takes
     * roughly 1500 rounds.
     */
    private void getClosestDriver() {
if (notificationcancelcheck) {
    GeoQuery geoQuery = mGeofireProvider.getActiveDrivers(origenlatlng, mradio);

    geoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
        @Override
        public void onKeyEntered(String key, GeoLocation location) {

            // A key is offered only while no cancel or accept has happened, no driver is held in
            // this round, and this driver was not asked before.
            if (cancelcheck&&!mDriverFound&& !idchoferescancelados.contains(key)) {
                // Starts a fresh 20-second offer window for this driver.
                mHandler.removeCallbacks(runnable);
                mSeconds = 0;

                mHandler.postDelayed(runnable, 1000);
                mDriverFound = true;
                mIdDriverFound = key;
                idchoferescancelados.add(key);

                // Initial position from the query; the location listener replaces it with each
                // live update.
                mDriverlatlng = new LatLng(location.latitude, location.longitude);
                mTextViewLookingfor.setText("CONDUCTOR ENCONTRADO\nESPERANDO RESPUESTA");
                createClienteBooking();
                sendNotification();

                getDriverLocation(mIdDriverFound);
            }


        }

        @Override
        public void onKeyExited(String key) {

        }

        @Override
        public void onKeyMoved(String key, GeoLocation location) {

        }

        @Override
        public void onGeoQueryReady() {


            // Grows the radius only when this round produced no driver.
            if (!mDriverFound) {
                mGeofireProvider.getActiveDrivers(origenlatlng, mradio).removeAllListeners();
                mradio += 0.01f;
            }
            // Past 15, the search stops and shows that no driver was found; nothing here restarts
            // it.
            if (mradio > 15) {
                mTextViewLookingfor.setText("NO SE ENCONTRO CONDUCTOR");
                mGeofireProvider.getActiveDrivers(origenlatlng, mradio).removeAllListeners();

                return;
            }

            // Each further round builds a new query at the larger radius.
            if (!mDriverFound) {
                getClosestDriver();

            }
        }


        @Override
        public void onGeoQueryError(DatabaseError error) {

        }
    });
}
    }

    /**
     * Tracks one driver at a time. Any listener on the previous driver's location is detached
     * before a new one is attached. Every update moves the marker, redraws the route and fits the
     * camera to the client and the driver.
     */
    private void getDriverLocation(String idDriverFound){

        if (mDriverListener != null) {


            mDriverLocation.removeEventListener(mDriverListener);
        }
        mDriverLocation = mGeofireProvider.getDriverLocation(idDriverFound);
        mDriverListener = mDriverLocation.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                if (snapshot.exists()) {

                    // The location node stores latitude under child "0" and longitude under "1"; a
                    // missing child makes getValue() null and throws here.
                    double lat = Double.parseDouble(snapshot.child("0").getValue().toString());

                    double lng = Double.parseDouble(snapshot.child("1").getValue().toString());

                    mDriverlatlng = new LatLng(lat, lng);
                    // Every location change triggers a new directions request and redraws the
                    // route.
                    drawRoute(mDriverlatlng,origenlatlng);
                    // From the second update on, the existing marker is animated from the old
                    // point to the new one; the first update creates the marker.
                    if (driverold!= null){
                        mLatLngInterpolator = new LatLngInterpolator.Linear();
                        mLatLngInterpolator.interpolate(1, driverold, mDriverlatlng);
                        CarMoveAnim.carAnim(mMarkerDriver,driverold,mDriverlatlng);

                    }else {
                        mMarkerDriver = mMap.addMarker(new MarkerOptions().position(mDriverlatlng).title("conductor").icon(BitmapDescriptorFactory.fromResource(R.drawable.imageonline_co_whitebackgroundremoved)));

                    }

                    driverold =mDriverlatlng;
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    builder.include(origenlatlng);
                    builder.include(mDriverlatlng);
                    LatLngBounds bounds = builder.build();

                    // The padding is 30% of the smaller screen side. On a 1080 x 2340 screen, that
                    // is 1080 * 0.30 = 324 px around the two points.
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds,(int) (Math.min(width2, height2) * 0.30));

                    mMap.animateCamera(cameraUpdate);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }
    /**
     * Sends the ride request push to mIdDriverFound with the client id, the origin address and the
     * send time. It sends nothing if the driver has no token snapshot.
     */
    private void sendNotification() {
        mtokenProvider.getToken(mIdDriverFound).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                if (snapshot.exists()&& snapshot!=null){
                    String token =snapshot.child("token").getValue().toString();
                    Map<String,String> map = new HashMap<>();
                    map.put("title","SOLICITUD DE SERVICIO");
                    map.put("body","Un cliente esta solicitando un servicio");
                    map.put("idClient", preferences.getString("id","false"));
                    // Day/month/year/hour/minute/second joined by slashes, formatted in the
                    // device's default time zone.
                    String pattern = "dd/MM/yyyy/HH/mm/ss";
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
                    String date = simpleDateFormat.format(new Date());
                    map.put("direccion",mextraorigen);
                    map.put("fecha",date);

                    FCMBody fcmBody= new FCMBody(token,"high","4500s",map);
                    mNotificationProvider.sendNotification(fcmBody).enqueue(new Callback<FCMResponse>() {
                        @Override
                        public void onResponse(Call<FCMResponse> call, retrofit2.Response<FCMResponse> response) {
                        }

                        @Override
                        public void onFailure(Call<FCMResponse> call, Throwable t) {
                            Log.d("Error", t.getMessage());
                        }
                    });

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Writes the booking that links this client to mIdDriverFound, with both addresses, both
     * coordinate pairs and a start timestamp. Only after the write succeeds are check set true
     * again and the status listener attached, so the listener sees an existing record.
     */
    private void createClienteBooking() {
        ClientBooking clientBooking = new ClientBooking(preferences.getString("id","false"),mIdDriverFound,mextradestino,mextraorigen,"0,0","1","create",mextraoriginlat,mextraoriginlng,mextradestinolat,mextradestinolng);
        // Uses dashes and a space, unlike the slash pattern in the push payload.
        clientBooking.setFechaservicio_inicio(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()));

        clientBookingProvider.create(clientBooking).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                check = true;
                checkStatusClientBooking();
            }
        });

    }

    /**
     * Replaces any earlier status listener with one for the current booking. "accept" ends the
     * search and opens MapClientBookingActivity; "cancel" from the driver moves on to the next
     * driver; any other value is ignored.
     */
    private void checkStatusClientBooking(){
        if (mListener != null) {
            clientBookingProvider.getStatus(preferences.getString("id","false")).removeEventListener(mListener);
        }
        mListener=clientBookingProvider.getStatus(preferences.getString("id","false")).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()){
                    // The status node holds a plain value; its string form is compared below.
                    String estatus = snapshot.getValue().toString();

                    if (estatus.equals("accept")){

                        mHandler.removeCallbacks(runnable);
                        mSeconds = 0;

                        if (staracti) {
                            staracti = false;

                            // Saving the asked drivers here means a later request from this device
                            // skips them.
                            saveArrayList(idchoferescancelados);
                            Intent i = new Intent(RequestdriverActivity.this, MapClientBookingActivity.class);
                            i.putExtra("origin_lat", origenlatlng.latitude);
                            i.putExtra("origin_lng", origenlatlng.longitude);
                            i.putExtra("destino_lat", destinolatlng.latitude);
                            i.putExtra("destino_lng", destinolatlng.longitude);
                            i.putExtra("origen",mextraorigen);
                            i.putExtra("destino",mextradestino);
                            i.putExtra("idDriver",mIdDriverFound);
                            // distancia is sent as the literal "1"; tiempo and geocercacheck are
                            // forwarded as they were received.
                            i.putExtra("distancia","1");
                            i.putExtra("tiempo",tiempo);
                            i.putExtra("geocercacheck",geocercadentro2);

                            if (mListener != null) {
                                clientBookingProvider.getStatus(preferences.getString("id","false")).removeEventListener(mListener);
                            }
                            cancelcheck=false;
                            mHandler.removeCallbacks(runnable);
                            mSeconds = 0;
                            // Stops pending radius rounds before leaving, so no new driver is
                            // offered after the accept.
                            mGeofireProvider.getActiveDrivers(origenlatlng, mradio).removeAllListeners();

                            startActivity(i);
                            finish();
                        }



                    }else if (estatus.equals("cancel")){
                        // Detached first so later changes to this booking cannot fire again;
                        // createClienteBooking attaches a new listener for the next driver.
                        if (mListener != null) {
                            clientBookingProvider.getStatus(preferences.getString("id","false")).removeEventListener(mListener);
                        }

                        // If the timeout already cleared check for this offer, a later "cancel"
                        // does nothing, and the reverse holds as well. Only one of the two starts
                        // the next search.
                        if (check) {
                            check = false;
                            sendNotificationCancelback();
                            if (geocercadentro) {

                                turno++;
                                busquedaconductordentro();
                            } else {

                                mDriverFound = false;
                                getClosestDriver();
                            }
                        }
                    }
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    /**
     * Listener and timer are cleared only when a status listener exists. Before any booking, the
     * tick is not stopped here. The offered driver's location listener is always detached.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDriverListener != null) {
            mDriverLocation.removeEventListener(mDriverListener);
        }

        if (this.mListener != null) {
            clientBookingProvider.getStatus(preferences.getString("id","false")).removeEventListener(mListener);
            mHandler.removeCallbacks(runnable);
            mSeconds = 0;
        }
    }

    /**
     * Back behaves like the Cancel button: it stops the timer, deletes the booking, notifies the
     * driver and returns to navigationDrawer. Other keys, and any call with a null event, go
     * straight to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (event != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {

                mHandler.removeCallbacks(runnable);
                mSeconds = 0;

                AlertDialog mdialog=new SpotsDialog.Builder().setContext(RequestdriverActivity.this).setMessage("Espere un momento por favor").build();
                mdialog.show();
                mdialog.setCancelable(false);
                notificationcancelcheck = false;

                // notificationcancelcheck was cleared just before, so the delete callback sends
                // the cancel push without navigating, and the navigation below handles leaving the
                // screen.
                cancelRequest();

                if (mListener != null) {
                    cancelcheck=false;
                    mHandler.removeCallbacks(runnable);
                    mSeconds = 0;
                    clientBookingProvider.getStatus(preferences.getString("id","false")).removeEventListener(mListener);
                    Intent i = new Intent(RequestdriverActivity.this, navigationDrawer.class);
                    mGeofireProvider.getActiveDrivers(origenlatlng, mradio).removeAllListeners();

                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    startActivity(i);
                    finish();
                } else {
                    if (mListener != null) {
                        clientBookingProvider.getStatus(preferences.getString("id","false")).removeEventListener(mListener);
                    }
                    cancelcheck=false;
                    mHandler.removeCallbacks(runnable);
                    mSeconds = 0;
                    Intent i = new Intent(RequestdriverActivity.this, navigationDrawer.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);//limpia
                    mGeofireProvider.getActiveDrivers(origenlatlng, mradio).removeAllListeners();

                    startActivity(i);
                    finish();
                }
            }
        }
        // The back event still reaches the superclass after the new activity has been started.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stores the map for the drawing methods, marks the client's origin and centers the camera
     * there at zoom 12.5 without animation.
     */
    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        this.mMap=googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.addMarker(new MarkerOptions().position(origenlatlng).title("Cliente").icon(BitmapDescriptorFactory.fromResource(R.drawable.origen)));
        CameraPosition cameraPosition = CameraPosition.builder()
                .target(origenlatlng)
                .zoom(12.5f)
                .build();
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

    }

    /**
     * Moves a marker to finalPosition over 3000 ms with ease-in/ease-out timing, stepping about
     * every 16 ms on the calling thread's looper.
     */
    static void animateMarkerToGB(final Marker marker, final LatLng finalPosition, final LatLngInterpolator latLngInterpolator) {
        final LatLng startPosition = marker.getPosition();
        final Handler handler = new Handler();
        // uptimeMillis is not affected by wall-clock changes, so the elapsed time cannot jump.
        final long start = SystemClock.uptimeMillis();
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        final float durationInMs = 3000;

        handler.post(new Runnable() {
            long elapsed;
            float t;
            float v;

            @Override
            public void run() {
                // Calculate progress using interpolator
                elapsed = SystemClock.uptimeMillis() - start;
                // Example: 1500 ms after start, t is 0.5; the accelerate/decelerate curve also
                // gives 0.5 there, so the marker sits halfway. On the last frame t may be slightly
                // above 1, and no further step is posted.
                t = elapsed / durationInMs;
                v = interpolator.getInterpolation(t);
                marker.setPosition(latLngInterpolator.interpolate(v, startPosition, finalPosition));
                // Repeat till progress is complete.
                if (t < 1) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }
}
