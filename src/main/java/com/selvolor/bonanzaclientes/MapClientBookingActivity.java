/*
 * Shows a client's booked ride on a map and follows it from acceptance until it is finished or
 * cancelled. onCreate reads the trip from the launching intent, loads the driver's profile and
 * attaches a Firebase listener to the booking status, and that status drives the rest of the
 * screen. While the ride is accepted, each live driver position is routed to the pickup point.
 * Once the ride starts, the route switches to the destination, travelled meters and the trip clock
 * accumulate, and the cancel button becomes a finish button. Finishing runs a chain of geofence
 * lookups that picks one of three fare formulas and writes the price and a "finish" status, which
 * the status listener turns into the rating screen; cancelling before the start deletes the
 * booking and notifies the driver.
 */
package com.selvolor.bonanzaclientes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.selvolor.bonanzaclientes.modelos.ClientBooking;
import com.selvolor.bonanzaclientes.modelos.FCMBody;
import com.selvolor.bonanzaclientes.modelos.FCMResponse;
import com.selvolor.bonanzaclientes.modelos.LatLngInterpolator;
import com.selvolor.bonanzaclientes.modelos.MarkerAnimation;
import com.selvolor.bonanzaclientes.providers.ClientBookingProvider;
import com.selvolor.bonanzaclientes.providers.GeofireProvider;
import com.selvolor.bonanzaclientes.providers.NotificationProvider;
import com.selvolor.bonanzaclientes.providers.TokenProvider;
import com.selvolor.bonanzaclientes.retrofit.googleAPIprovider;
import com.selvolor.bonanzaclientes.utils.CarMoveAnim;
import com.selvolor.bonanzaclientes.utils.DecodePoints;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.SquareCap;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.ui.IconGenerator;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Activity that owns the map, the booking views and three Firebase listeners (driver position,
 * booking status, trip time). It keeps the listener handles so each one can be detached before the
 * screen is left and again in onDestroy.
 */
public class MapClientBookingActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Set only in onMapReady. The code that draws on the map (geofence outline, route lines,
     * markers, camera moves) uses it without a null check.
     */
    private GoogleMap mMap;
    /**
     * Latest driver position. It is seeded by a single read in onCreate and replaced by every live
     * update, and it is used for routing, the geofence test, reverse geocoding and the coordinates
     * handed to the rating screen.
     */
    private LatLng driverLatlng;
    private TextView mTextViewDriver;
    TextView mtiempo;
    private TextView mTextViewemail;
    private Button mButtonCancel;
    /**
     * Both come from the intent. distancia is forwarded unchanged when the booking is cancelled
     * and a new driver is requested.
     */
    private String mExtraidDriver, distancia;
    private TokenProvider mTokenProvider;
    private GeofireProvider mGeofireProvider;
    Toolbar mToolbar;
    int i = 1;
    int origen_img = 0;
    private boolean firstime = true;
    private ImageView mImageViewDriver;
    private ValueEventListener mListener;
    private double mextradestinolat, mextradestinolng;
    private double mextraoriginlat, mextraoriginlng;
    private LatLng destinolatlng, origenlatlng;
    private String mIdDriverFound,mextraorigen, mextradestino;
    private TokenProvider mtokenProvider;
    private ClientBookingProvider mclientBookingProvider;
    private TextView mTextViewdestino, mTextViewestado,mTextVieworigen;
    ImageView mimageView4,mimageView5;
    private MarkerAnimation markerAnimation;
    private ClientBookingProvider clientBookingProvider;
    private ValueEventListener mListenerStatus;
    private ValueEventListener mListenerTime;
    private googleAPIprovider mGoogleApiProvider;
    private String nombre, apellidos, numero, imagen;
    SharedPreferences preferences;
    String nombre_origen,nombre_destino;
    private Geocoder geocoder;
    private String distanceText, durationText;
    /**
     * Chooses which leg the location listener routes to: "accept" targets the pickup point and
     * "start" targets the destination. It is overwritten first by the intent extra and then by the
     * status listener.
     */
    private String estatus = "accept";
    /**
     * mMarkerOrigen marks the pickup point until the ride starts. markertime is the single
     * floating label that shows the remaining time.
     */
    private Marker mMarkerDriver, mMarkerOrigen, markertime;
    private String direccion;
    PlacesClient mPlaces;
    private Double mPrecio;
    private SupportMapFragment mMapfragment;
    private List<LatLng> mPolylinelist;
    /**
     * The three polygon rings filled by checkgeocerca. geocerca comes from the first response
     * (used for the driver test and the gray outline), geocerca2 from the repeated request, and
     * geocerca3 from the "obtener_geocerca2" request.
     */
    private List<LatLng> geocerca = new ArrayList<>();
    private List<LatLng> geocerca2 = new ArrayList<>();
    private List<LatLng> geocerca3 = new ArrayList<>();
    private PolylineOptions mpolylineOptions;
    /**
     * True while the camera should frame the pickup point and the driver, and false once the ride
     * starts, when it frames the destination and the driver instead.
     */
    private boolean checkanimate;
    private NotificationProvider mNotificationProvider;
    /**
     * The previous driver fix as a Location, kept so the next fix can measure the distance
     * travelled since.
     */
    private Location driveroldLocation;
    /**
     * Two alternating slots for the route line, so a new route can be drawn before the old one is
     * removed.
     */
    private Polyline polyline, polyline2;
    private  TypeDTO[] myTypes;

    private String oportunidades;

    private String tiempo;

    /**
     * mfirst guards the first-fix setup and mfirstStar guards the start framing. The two
     * geocercadentro flags select the fare formula in calculatePrice.
     */
    private boolean mfirst = true, mfirstStar = true, geocercadentro,geocercadentro2 = false;
    LatLng latLng, latLngD;
    private List<Marker> mDriversMarkers = new ArrayList<>();
    private ArrayList<Marker> markerslist = new ArrayList<>();
    /**
     * Every route line drawn so far. Each new route removes all of them before being added itself.
     */
    private ArrayList<Polyline> polyLines = new ArrayList<>();
    private LatLngInterpolator latLngInterpolator;
    /**
     * Null until the first driver fix arrives. It decides whether the driver marker is created or
     * animated.
     */
    private LatLng driverold;

    private double lat_decimal = 0.0, lng_decimal = 0.0;

    /**
     * Trip distance in meters. It starts at 1 or at the intent distance, grows by each fix-to-fix
     * step while the ride is running, and is divided by 1000 in the fare formulas.
     */
    double mDistanceinmetrers = 1;
    /**
     * Parsed from the booking's time node, stored as "minutes,seconds". mMinutes also feeds the
     * base fare.
     */
    int mMinutes = 0;
    int mSeconds = 0;
    boolean mSecondsisOver = true;
    /**
     * Set when the status becomes "start". It switches the cancel dialog to the finish dialog and
     * enables distance accumulation.
     */
    private boolean iniciado = false;

    /**
     * Screen size in pixels. Its shorter side sets the padding used when the camera is framed.
     */
    private int height2, width2;

    /**
     * Reads the trip from the intent and builds the providers and views. It then seeds the driver
     * position with a single read, loads the driver's profile and registers the status listener.
     * Everything that draws on the map waits for onMapReady.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_client_booking);
        mMapfragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives asynchronously, so mMap stays null until onMapReady runs.
        mMapfragment.getMapAsync(this);
        mtiempo = findViewById(R.id.textViewtime);
        // Places may only be initialized once per process. The guard skips initialization when the
        // activity is created again.
        if (!Places.isInitialized()) {
            Places.initialize(getApplicationContext(), getResources().getString(R.string.google_maps_key));
        }
        height2 = this.getResources().getDisplayMetrics().heightPixels;
        width2 = this.getResources().getDisplayMetrics().widthPixels;

        mPlaces = Places.createClient(this);
        mTokenProvider = new TokenProvider();
        // Lets the booking screen appear over the lock screen and wake the display, so status
        // changes are visible without unlocking.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        mGeofireProvider = new GeofireProvider("working_drivers");
        // The "datos" preferences hold the "id" that keys this client's booking in every provider
        // call below. When the id is absent, the literal string "false" is used as the key.
        preferences = getSharedPreferences("datos", MODE_PRIVATE);
        // Missing coordinate extras default to 0.0.
        mextraoriginlat = getIntent().getDoubleExtra("origin_lat", 0.0);
        mextraoriginlng = getIntent().getDoubleExtra("origin_lng", 0.0);
        mextradestino = getIntent().getStringExtra("destino");
        mextraorigen = getIntent().getStringExtra("origen");
        mextradestinolat = getIntent().getDoubleExtra("destino_lat", 0.0);
        mextradestinolng = getIntent().getDoubleExtra("destino_lng", 0.0);
        distancia = getIntent().getStringExtra("distancia");
        tiempo = getIntent().getStringExtra("tiempo");
        // The value "1" means there is no prior distance, so mDistanceinmetrers keeps its initial
        // 1. Any other value is parsed as meters, e.g. "2350" gives 2350.0.
        if (!distancia.equals("1")) {
            mDistanceinmetrers =Double.parseDouble(distancia);
        }
        estatus = getIntent().getStringExtra("estatus");
        // Both fields get the same extra. mIdDriverFound is used for the token lookup and the unit
        // label, and mExtraidDriver for the location and profile reads.
        mIdDriverFound = getIntent().getStringExtra("idDriver");
        mExtraidDriver = getIntent().getStringExtra("idDriver");
        destinolatlng = new LatLng(mextradestinolat, mextradestinolng);
        origenlatlng = new LatLng(mextraoriginlat, mextraoriginlng);
        mButtonCancel = findViewById(R.id.Cancelar);
        mTextViewDriver = findViewById(R.id.textViewClientBooking);
        mTextViewemail = findViewById(R.id.textViewemail);
        mTextVieworigen = findViewById(R.id.textVieworigen);
        mTextViewdestino = findViewById(R.id.textViewDestino);
        mTextViewestado = findViewById(R.id.textViewstatusbooking);
        mImageViewDriver = findViewById(R.id.imageViewDriverBoking);
        clientBookingProvider = new ClientBookingProvider();
        mNotificationProvider = new NotificationProvider();
        mtokenProvider = new TokenProvider();
        mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                cancelRequest();
            }
        });
        mclientBookingProvider = new ClientBookingProvider();
        markerAnimation = new MarkerAnimation();
        mGoogleApiProvider = new googleAPIprovider(MapClientBookingActivity.this);
        mTextVieworigen.setText(mextraorigen);
        mTextViewdestino.setText(mextradestino);
        // Single read of the driver's position node, where child "0" is the latitude and child "1"
        // is the longitude. driverLatlng is set only when both children exist, so it has a value
        // before the live listener reports.
        mGeofireProvider.getDriverLocation(mExtraidDriver).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.child("0").getValue() != null) {
                    if (snapshot.child("1").getValue() != null) {
                        double lat = Double.parseDouble(snapshot.child("0").getValue().toString());
                        double lng = Double.parseDouble(snapshot.child("1").getValue().toString());
                        driverLatlng = new LatLng(lat, lng);
                    }

                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
        // The profile read starts the live location listener once it succeeds. The status listener
        // is registered independently and may report first.
        getDriverBooking();
        getStatus();
    }

    /**
     * Chooses the fare zone and ends the trip. The first response's ring tests the driver's
     * current position; outside it, the outside rate is used at once. Inside it, the same action
     * is requested again and the pickup point is tested against that ring, which selects the base
     * formula. Otherwise a third request decides between the second-zone rate and the outside
     * rate. Each branch that reaches calculatePrice ends the trip.
     */
    private void checkgeocerca() {

        String url = getString(R.string.ip);
        StringRequest geocercaRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // An empty body stops the chain, so no price is written and the status stays
                // unchanged.
                if (!response.isEmpty()) {
                    Gson gson = new Gson();
                    myTypes = gson.fromJson(response, TypeDTO[].class);
                    // Filled afresh on each confirmation: a second copy of a ring would make
                    // every point test as outside.
                    geocerca.clear();
                    for (int i = 0; i < myTypes.length; i++) {
                        geocerca.add(new LatLng(Double.valueOf(myTypes[i].latitud), Double.valueOf(myTypes[i].longitud)));
                    }
                    // Appends the first vertex again to close the ring. With N vertices the list
                    // holds N + 1 points.
                    if (myTypes.length > 0) geocerca.add(new LatLng(Double.valueOf(myTypes[0].latitud), Double.valueOf(myTypes[0].longitud)));
                    // Tested with non-geodesic edges against the driver's live position, not
                    // against the pickup point.
                    if (PolyUtil.containsLocation(driverLatlng, geocerca, false)) {
                        geocercadentro = true;
                        // Same endpoint and action as the first request. This time the pickup
                        // point is tested against the returned ring.
                        String url = getString(R.string.ip);
                        StringRequest origenGeocercaRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (!response.isEmpty()) {
                                    Gson gson = new Gson();
                                    myTypes = gson.fromJson(response, TypeDTO[].class);
                                    geocerca2.clear();
                                    for (int i = 0; i < myTypes.length; i++) {
                                        geocerca2.add(new LatLng(Double.valueOf(myTypes[i].latitud), Double.valueOf(myTypes[i].longitud)));
                                    }
                                    if (myTypes.length > 0) geocerca2.add(new LatLng(Double.valueOf(myTypes[0].latitud), Double.valueOf(myTypes[0].longitud)));
                                    // Both the driver and the pickup point are inside, so the base
                                    // formula with minutes and flag fall applies.
                                    if (PolyUtil.containsLocation(origenlatlng, geocerca2, false)) {
                                        geocercadentro = true;
                                        geocercadentro2 = false;
                                        calculatePrice();
                                    } else {
                                        // The pickup point is outside the first ring. A separate
                                        // endpoint with the action "obtener_geocerca2" decides
                                        // between the second-zone rate and the outside rate.
                                        geocercadentro = false;

                                        StringRequest origenGeocerca2Request = new StringRequest(Request.Method.POST, "http://203.0.113.10/operaciones_android2.php", new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                if (!response.isEmpty()) {
                                                    Gson gson = new Gson();
                                                    myTypes = gson.fromJson(response, TypeDTO[].class);
                                                    geocerca3.clear();
                                                    for (int i = 0; i < myTypes.length; i++) {
                                                        geocerca3.add(new LatLng(Double.valueOf(myTypes[i].latitud), Double.valueOf(myTypes[i].longitud)));
                                                    }
                                                    if (myTypes.length > 0) geocerca3.add(new LatLng(Double.valueOf(myTypes[0].latitud), Double.valueOf(myTypes[0].longitud)));
                                                    if (PolyUtil.containsLocation(origenlatlng, geocerca3, false)) {
                                                        geocercadentro2 = true;
                                                        geocercadentro = false;
                                                    } else {
                                                        geocercadentro2 = false;
                                                        geocercadentro = false;
                                                    }
                                                    // Runs after either outcome, so any non-empty third
                                                    // response ends the trip.
                                                    calculatePrice();
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                Toast.makeText(MapClientBookingActivity.this, "Verifica tu conexion a internet", Toast.LENGTH_LONG).show();
                                            }
                                        }) {
                                            @Override
                                            protected Map<String, String> getParams() throws AuthFailureError {
                                                HashMap<String, String> hashMap = new HashMap<String, String>();
                                                hashMap.put("accion", "obtener_geocerca2");
                                                return hashMap;
                                            }
                                        };
                                        // Queued on the shared volleysingleton queue, like the two
                                        // requests before it.
                                        volleysingleton.getInstanciavolley(MapClientBookingActivity.this).addToRequestQueue(origenGeocerca2Request);
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Toast.makeText(MapClientBookingActivity.this, "Verifica tu conexion a internet", Toast.LENGTH_LONG).show();
                            }
                        }) {
                            @Override
                            protected Map<String, String> getParams() throws AuthFailureError {
                                HashMap<String, String> hashMap = new HashMap<String, String>();
                                hashMap.put("accion", "obtener_geocerca");
                                return hashMap;
                            }
                        };
                        volleysingleton.getInstanciavolley(MapClientBookingActivity.this).addToRequestQueue(origenGeocercaRequest);
                    } else {
                        geocercadentro = false;
                        geocercadentro2 = false;
                        calculatePrice();
                    }
                    // Draws the outline of the first ring in gray as soon as the first response is
                    // handled, without waiting for the later requests. mPolylinelist now points at
                    // geocerca until the next drawRoute replaces it.
                    mPolylinelist = geocerca;
                    mpolylineOptions = new PolylineOptions();
                    mpolylineOptions.color(Color.GRAY);
                    mpolylineOptions.width(8f);
                    mpolylineOptions.startCap(new SquareCap());
                    mpolylineOptions.jointType(JointType.ROUND);
                    mpolylineOptions.addAll(mPolylinelist);
                    mMap.addPolyline(mpolylineOptions);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MapClientBookingActivity.this, "Verifica tu conexion a internet", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("accion", "obtener_geocerca");
                return hashMap;
            }
        };
        volleysingleton.getInstanciavolley(MapClientBookingActivity.this).addToRequestQueue(geocercaRequest);
    }

    /**
     * Shows one of two confirmation dialogs depending on iniciado. After the start, confirming
     * runs checkgeocerca, which prices and finishes the trip. Before the start, confirming deletes
     * the booking and then notifies the driver.
     */
    private void cancelRequest() {
        if (iniciado) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Importante");
            builder.setMessage("¿Deseas finalizar el viaje?");
            builder.setCancelable(true);
            builder.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    checkgeocerca();
                }
            });
            builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });
            builder.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Importante");
            builder.setMessage("¿Si cancelas el viaje afectaras el servicio del conductor,deseas continuar con la cancelacion?");
            builder.setCancelable(true);
            builder.setPositiveButton("Continuar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    // The notification is sent only when the delete succeeds. On failure nothing
                    // else happens and the screen stays open.
                    clientBookingProvider.delete(preferences.getString("id", "false")).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            sendNotificationCancel();
                        }
                    });                }
            });
            builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });
            builder.show();
        }


    }

    /**
     * Reads the driver's push token from its "token" child and sends an FCM message with a fixed
     * title and body. On a response with a body it detaches the listeners, decrements the client's
     * cancellation counter, records a cancel entry and returns to navigationDrawer. A failed send
     * is only logged, and the screen stays open.
     */
    private void sendNotificationCancel() {
        mtokenProvider.getToken(mIdDriverFound).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String token = snapshot.child("token").getValue().toString();
                Map<String, String> map = new HashMap<>();
                map.put("title", "VIAJE CANCELADO");
                map.put("body", "El cliente cancelo la solicitud");

                // The priority "high" and "4500s" are passed to FCMBody as given.
                FCMBody body = new FCMBody(token,
                        "high",
                        "4500s", map);
                mNotificationProvider.sendNotification(body).enqueue(new Callback<FCMResponse>() {
                    @Override
                    public void onResponse(Call<FCMResponse> call, retrofit2.Response<FCMResponse> response) {
                        // Retrofit gives a null body for unsuccessful HTTP responses. In that case
                        // nothing is detached and the screen stays.
                        if (response.body() != null) {

                            if (mListener != null) {
                                mGeofireProvider.getDriverLocation(mExtraidDriver).removeEventListener(mListener);
                            }
                            if (mListenerStatus != null) {

                                // The counter is read once and stored minus one, e.g. 3 becomes 2.
                                // The status listener is removed only inside this callback, once
                                // the read returns.
                                clientBookingProvider.getcancelaciones(preferences.getString("id", "false")).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot snapshot) {
                                        clientBookingProvider.getStatus(preferences.getString("id", "false")).removeEventListener(mListenerStatus);
                                        clientBookingProvider.updatecancel(preferences.getString("id", "false"), Integer.parseInt(snapshot.getValue().toString()) - 1);


                                        // The cancel record reuses the trip fields with "0,0" and
                                        // status "create". Its start date is the current time
                                        // formatted as dd-MM-yyyy HH:mm:ss.
                                        ClientBooking clientBooking = new ClientBooking(preferences.getString("id", "false"), mIdDriverFound, mextradestino, mextraorigen, "0,0", distancia, "create", mextraoriginlat, mextraoriginlng, mextradestinolat, mextradestinolng);
                                        clientBooking.setFechaservicio_inicio(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()));
                                        clientBookingProvider.createCancel(clientBooking).addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void aVoid) {

                                                    }
                                                }
                                        );
                                    }

                                    @Override
                                    public void onCancelled(@NonNull DatabaseError error) {

                                    }
                                });

                            }
                            if (mListenerTime != null) {
                                clientBookingProvider.getTime(preferences.getString("id", "false")).removeEventListener(mListenerTime);
                            }

                            // NEW_TASK with CLEAR_TASK empties the back stack, so Back cannot
                            // return to this finished booking.
                            Intent intent = new Intent(MapClientBookingActivity.this, navigationDrawer.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            finish();
                            startActivity(intent);

                        }
                    }

                    @Override
                    public void onFailure(Call<FCMResponse> call, Throwable t) {
                        Log.d("Error", t.getMessage());
                    }
                });

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    /**
     * Reads the rate node once. The children km, min, banderaso, km_geocerca2 and km_fgeocerca
     * must all exist, because each value is read with toString and parsed. The price is chosen by
     * the geofence flags, the driver's position is reverse-geocoded, and then the price, address
     * and "finish" status are written.
     */
    private void calculatePrice() {
        clientBookingProvider.getInfo().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    Double km = Double.valueOf(snapshot.child("km").getValue().toString());
                    Double min = Double.valueOf(snapshot.child("min").getValue().toString());
                    Double bandera = Double.valueOf(snapshot.child("banderaso").getValue().toString());
                    Double km_geocerca2 = Double.valueOf(snapshot.child("km_geocerca2").getValue().toString());
                    Double km_fgeocerca = Double.valueOf(snapshot.child("km_fgeocerca").getValue().toString());
                    if (geocercadentro) {
                        // Base zone: per-km rate times kilometres, plus per-minute rate times
                        // minutes, plus the flag fall. With km 10, 5000 m, min 2, 7 minutes and
                        // banderaso 30, this gives 50 + 14 + 30 = 94.
                        mPrecio = (km * mDistanceinmetrers) / 1000 + (min * mMinutes) + bandera;
                    } else if (geocercadentro2) {
                        // Second zone: distance only. With a rate of 12 and 5000 m, this gives 60.
                        mPrecio = km_geocerca2 * mDistanceinmetrers / 1000;
                    } else {

                        // Outside both zones: distance only at the outside rate. With 15 and 5000
                        // m, this gives 75.
                        mPrecio = (km_fgeocerca * mDistanceinmetrers / 1000);
                    }
                    List<Address> addresslist = null;
                    // Asks for up to 4 addresses at the driver's position and uses the first line
                    // of the first one as the drop-off address. On an IOException or an empty
                    // result, direccion keeps its previous value, which is null until first set.
                    geocoder = new Geocoder(MapClientBookingActivity.this, Locale.getDefault());
                    try {
                        addresslist = geocoder.getFromLocation(driverLatlng.latitude, driverLatlng.longitude, 4);

                    } catch (IOException e) {

                        e.printStackTrace();
                    }
                    if (addresslist != null && !addresslist.isEmpty()) {
                        direccion = addresslist.get(0).getAddressLine(0);
                    }
                    // The price and address are written before the status. The "finish" status
                    // then triggers finishBooking through the status listener.
                    clientBookingProvider.updateIdHistoryBooking(preferences.getString("id", "false"), mPrecio, direccion);
                    clientBookingProvider.updateStatus(preferences.getString("id", "false"), "finish");
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Live listener on the booking status. Every change is handled here, and the handle is kept so
     * each exit path can remove it.
     */
    private void getStatus() {
        mListenerStatus = clientBookingProvider.getStatus(preferences.getString("id", "false")).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    String status = snapshot.getValue().toString();
                    // "accept" only updates the label and estatus. The location listener then
                    // keeps routing to the pickup point.
                    if (status.equals("accept")) {
                        mTextViewestado.setText("Aceptado");

                        estatus = status;
                    }
                    // "start" is handled on every delivery of that value. getDriverLocation
                    // replaces its own listener, and startBooking runs its body only once.
                    if (status.equals("start")) {
                        // Removes the pickup ETA label. The next drawRoute adds a fresh one for
                        // the destination leg.
                        if (markertime != null) {
                            markertime.remove();
                        }
                        checkanimate = false;
                        estatus = status;
                        // Re-registers the location listener, replacing the previous one. With
                        // estatus now "start", the next fixes route to the destination.
                        getDriverLocation(mExtraidDriver);
                        mButtonCancel.setText("Finalizar viaje");
                        iniciado = true;
                        // One-shot read of the time node "minutes,seconds", e.g. "4,15" gives 4
                        // minutes and 15 seconds. The live listener below then keeps the values
                        // current.
                        clientBookingProvider.getTime(preferences.getString("id", "false")).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                if (snapshot.exists()) {
                                    String tiempo = snapshot.getValue().toString();
                                    String[] dividir = tiempo.split(",");
                                    if (tiempo != null) {
                                        mSeconds = Integer.parseInt(dividir[1]);
                                        mMinutes = Integer.parseInt(dividir[0]);
                                    }

                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {

                            }
                        });
                        estatus = status;
                        mTextViewestado.setText("Iniciado");
                        // Updates the clock label on each change. "4,15" shows "4 Min 15 seg",
                        // while "0,15" shows "15 Seg". The latest mMinutes is what the base fare
                        // uses.
                        mListenerTime = clientBookingProvider.getTime(preferences.getString("id", "false")).addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                if (snapshot.exists() && snapshot != null) {
                                    String tiempo = snapshot.getValue().toString();
                                    String[] dividir = tiempo.split(",");
                                    if (tiempo != null) {
                                        mSeconds = Integer.parseInt(dividir[1]);
                                        mMinutes = Integer.parseInt(dividir[0]);
                                        if (mMinutes != 0) {
                                            mtiempo.setText(mMinutes + " Min " + mSeconds + " seg");

                                        } else {
                                            mtiempo.setText(mSeconds + " Seg");

                                        }


                                    }
                                }
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {

                            }
                        });
                        // Draws the destination leg immediately from the last known driver
                        // position, without waiting for a new fix.
                        drawRoute(driverLatlng, destinolatlng);
                        startBooking();

                    } else if (status.equals("finish")) {
                        mTextViewestado.setText("Finalizado");
                        finishBooking();
                    } else if (status.equals("cancel")) {
                        if (mListener != null) {
                            mGeofireProvider.getDriverLocation(mExtraidDriver).removeEventListener(mListener);
                        }
                        if (mListenerStatus != null) {
                            clientBookingProvider.getStatus(preferences.getString("id", "false")).removeEventListener(mListenerStatus);
                        }
                        Intent intent = new Intent(MapClientBookingActivity.this, RequestdriverActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("origin_lat", origenlatlng.latitude);
                        intent.putExtra("origin_lng", origenlatlng.longitude);
                        intent.putExtra("destino_lat", destinolatlng.latitude);
                        intent.putExtra("destino_lng", destinolatlng.longitude);
                        intent.putExtra("origen", mextraorigen);
                        intent.putExtra("destino", mextradestino);
                        intent.putExtra("idDriver", mExtraidDriver);
                        intent.putExtra("distancia", distancia);
                        if (mListenerTime != null) {
                            clientBookingProvider.getTime(preferences.getString("id", "false")).removeEventListener(mListenerTime);
                        }
                        intent.putExtra("tiempo", tiempo);
                        finish();
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Runs its body once per activity. mfirstStar is cleared before the marker check, so this
     * happens at most once even when mMarkerOrigen is still null. It removes the pickup marker and
     * frames the destination and the driver with padding of 30% of the shorter screen side (1080
     * px gives 324 px), then adds the destination marker.
     */
    private void startBooking() {
        if (mfirstStar) {
            mfirstStar = false;
            if (mMarkerOrigen != null) {
                mMarkerOrigen.remove();
                checkanimate = false;
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                //SE AGREGAN  lo que vas a incluir en LatLngBound.buider
                builder.include(destinolatlng);
                builder.include(driverLatlng);
                LatLngBounds bounds = builder.build();
                int anchoPantalla = Math.min(width2, height2);
                int padding = (int) (anchoPantalla * 0.3);
                mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                mMap.addMarker(new MarkerOptions().position(destinolatlng).title("Destino")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.destino2)));
            }
        }
    }

    /**
     * Keeps a single time label on the map by removing the previous marker before adding one built
     * from the generator's bitmap. The generator's anchor values are used so the label sits on its
     * point.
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
     * Detaches all three listeners and opens the rating screen, clearing the back stack. The
     * driver's last position is passed as the destination coordinates, and the address geocoded in
     * calculatePrice is passed as the destination text.
     */
    private void finishBooking() {
        if (mListener != null) {
            mGeofireProvider.getDriverLocation(mExtraidDriver).removeEventListener(mListener);
        }
        if (mListenerStatus != null) {
            clientBookingProvider.getStatus(preferences.getString("id", "false")).removeEventListener(mListenerStatus);
        }
        if (mListenerTime != null) {
            clientBookingProvider.getTime(preferences.getString("id", "false")).removeEventListener(mListenerTime);
        }
        Intent intent = new Intent(MapClientBookingActivity.this, Cafication_Driver.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("origin_lat", origenlatlng.latitude);
        intent.putExtra("origin_lng", origenlatlng.longitude);
        intent.putExtra("destino_lat", driverLatlng.latitude);
        intent.putExtra("destino_lng", driverLatlng.longitude);
        intent.putExtra("origen", mextraorigen);
        intent.putExtra("destino", direccion);
        intent.putExtra("idDriver", mExtraidDriver);
        finish();
        startActivity(intent);

    }

    /**
     * Reads the driver's profile once. nombre, apellidos and numero must exist, while imagen is
     * optional and loaded with Picasso when present. Live location tracking starts only after a
     * profile snapshot exists.
     */
    private void getDriverBooking() {
        mclientBookingProvider.getDriverBooking(mExtraidDriver).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    nombre = snapshot.child("nombre").getValue().toString();
                    apellidos = snapshot.child("apellidos").getValue().toString();
                    numero = snapshot.child("numero").getValue().toString();
                    imagen = "";
                    if (snapshot.hasChild("imagen")) {
                        imagen = snapshot.child("imagen").getValue().toString();
                        Picasso.get().load(imagen).into(mImageViewDriver);
                    }
                    mTextViewDriver.setText(nombre);
                    // The label shows mIdDriverFound as the unit number.
                    mTextViewemail.setText("Numero de la unidad: " + mIdDriverFound);
                    getDriverLocation(mExtraidDriver);

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Removes any previous registration first, so at most one listener from this method is active.
     * Each fix moves the driver marker, redraws the route for the current status, adds the
     * travelled distance while the ride is running, and reframes the camera.
     */
    private void getDriverLocation(String idDriver) {
        if (mListener != null) {
            mGeofireProvider.getDriverLocation(mExtraidDriver).removeEventListener(mListener);
        }
        mListener = mGeofireProvider.getDriverLocation(idDriver).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    double lat = Double.parseDouble(snapshot.child("0").getValue().toString());
                    double lng = Double.parseDouble(snapshot.child("1").getValue().toString());
                    driverLatlng = new LatLng(lat, lng);

                    // Every fix triggers a new Directions request, and its response replaces the
                    // drawn route and the time label.
                    if (estatus.equals("accept")) {
                        drawRoute(driverLatlng, origenlatlng);
                    } else if (estatus.equals("start")) {
                        drawRoute(driverLatlng, destinolatlng);

                    }

                    // From the second fix on, the marker is animated. The first fix creates it
                    // instead.
                    if (driverold != null) {

                        // Accumulate the travelled distance while the trip is running
                        if (iniciado) {
                            // This Location holds the new fix. Measuring to the previous fix adds
                            // one step, e.g. a 45 m move adds 45.
                            Location oldLocation = new Location("");
                            oldLocation.setLatitude(driverLatlng.latitude);
                            oldLocation.setLongitude(driverLatlng.longitude);
                            mDistanceinmetrers=mDistanceinmetrers+oldLocation.distanceTo(driveroldLocation);
                            Log.d("entro","distancia recorrida "+mDistanceinmetrers);

                        }


                        latLngInterpolator = new LatLngInterpolator.Linear();
                        latLngInterpolator.interpolate(1f, driverold, driverLatlng);
                        // Animates the existing driver marker from the previous fix to the new
                        // one.
                        CarMoveAnim.carAnim(mMarkerDriver, driverold, driverLatlng);

                    } else {

                        // First fix: creates the driver marker that later fixes animate.
                        mMarkerDriver = mMap.addMarker(new MarkerOptions().position(driverLatlng).title("conductor")
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.imageonline_co_whitebackgroundremoved)));
                    }
                    // Stores this fix as the previous one for the next update, both as a LatLng
                    // and as a Location for the distance step.
                    driverold = driverLatlng;
                    driveroldLocation = new Location("");
                    driveroldLocation.setLatitude(driverold.latitude);
                    driveroldLocation.setLongitude(driverold.longitude);
                    // First fix only: enables framing of the pickup point and the driver, and
                    // draws a route between them.
                    if (mfirst) {
                        checkanimate = true;
                        mfirst = !mfirst;
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        //SE AGREGAN  lo que vas a incluir en LatLngBound.buider
                        builder.include(origenlatlng);
                        builder.include(driverLatlng);
                        LatLngBounds bounds = builder.build();
                        int anchoPantalla = Math.min(width2, height2);
                        int padding = (int) (anchoPantalla * 0.3);
                        CameraUpdateFactory.newLatLngBounds(bounds, padding);
                        drawRoute(origenlatlng, driverLatlng);

                    }
                    // Camera framing is deferred to the map-loaded callback. Each fix replaces
                    // that callback with bounds built from its own position.
                    if (checkanimate) {

                        LatLngBounds.Builder bestbounds = new LatLngBounds.Builder();
                        bestbounds.include(origenlatlng);
                        bestbounds.include(driverLatlng);
                        LatLngBounds bounds = bestbounds.build();
                        int anchoPantalla = Math.min(width2, height2);
                        int padding = (int) (anchoPantalla * 0.3);
                        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public void onMapLoaded() {
                                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                                mMap.animateCamera(cameraUpdate);
                            }
                        });
                    } else {
                        LatLngBounds.Builder bestbounds = new LatLngBounds.Builder();
                        bestbounds.include(destinolatlng);
                        bestbounds.include(driverLatlng);
                        LatLngBounds bounds = bestbounds.build();
                        int anchoPantalla = Math.min(width2, height2);
                        int padding = (int) (anchoPantalla * 0.3);
                        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public void onMapLoaded() {
                                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                                mMap.animateCamera(cameraUpdate);
                            }
                        });
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Stores the map and adds the pickup marker, which startBooking removes later. It then moves
     * the camera to a fixed position at zoom 12.5 until the bounds framing animates it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        mMarkerOrigen = mMap.addMarker(new MarkerOptions().position(origenlatlng).title("Cliente")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.origen)));

        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(19.7033854, -101.2006477)).zoom(12.5f).build()));
    }

    /**
     * Requests directions between the two points and parses routes[0]: its overview polyline is
     * decoded and drawn, and legs[0] supplies the distance and duration texts for the label. Any
     * exception, such as an empty routes array, is logged and leaves the route and label as they
     * were. A failed call is ignored.
     */
    private void drawRoute(LatLng origin, LatLng destination) {
        mGoogleApiProvider.getDirections(origin, destination).enqueue(new Callback<String>() {

            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                try {
                    JSONObject jsonObject = new JSONObject(response.body());
                    JSONArray jsonRoutes = jsonObject.getJSONArray("routes");

                    JSONObject jsonRoute = jsonRoutes.getJSONObject(0);
                    JSONObject polylines = jsonRoute.getJSONObject("overview_polyline");
                    String points = polylines.getString("points");
                    // The decoded points replace mPolylinelist before updatePolyline reads it.
                    mPolylinelist = DecodePoints.decodePoly(points);

                    updatePolyline();

                    JSONArray legs = jsonRoute.getJSONArray("legs");
                    JSONObject leg = legs.getJSONObject(0);
                    JSONObject distance = leg.getJSONObject("distance");
                    JSONObject duration = leg.getJSONObject("duration");
                    distanceText = distance.getString("text");
                    durationText = duration.getString("text");
                    // Label with the remaining time placed at the middle point of the route
                    if (mPolylinelist.size() % 2 > 0) {
                        IconGenerator iconFactory = new IconGenerator(MapClientBookingActivity.this);
                        iconFactory.setRotation(90);
                        iconFactory.setContentRotation(-90);
                        Drawable backgroundDrawable = getResources().getDrawable(R.color.BlueV);
                        iconFactory.setBackground(backgroundDrawable);
                        iconFactory.setStyle(IconGenerator.STYLE_BLUE);
                        addIcon(iconFactory, "Faltan " + durationText,
                                mPolylinelist.get((int) (mPolylinelist.size() / 2 - 0.5)));
                    } else {
                        IconGenerator iconFactory = new IconGenerator(MapClientBookingActivity.this);
                        iconFactory.setRotation(90);
                        iconFactory.setContentRotation(-90);
                        Drawable backgroundDrawable = getResources().getDrawable(R.color.BlueV);
                        iconFactory.setBackground(backgroundDrawable);
                        iconFactory.setStyle(IconGenerator.STYLE_BLUE);
                        // An even size of 6 gives index 6 / 2 = 3.
                        addIcon(iconFactory, "Faltan " + durationText,
                                mPolylinelist.get(mPolylinelist.size() / 2));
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
     * Detaches each listener that was set, using the same references it was added to.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mListener != null) {
            mGeofireProvider.getDriverLocation(mExtraidDriver).removeEventListener(mListener);
        }
        if (mListenerStatus != null) {

            clientBookingProvider.getStatus(preferences.getString("id", "false")).removeEventListener(mListenerStatus);
        }
        if (mListenerTime != null) {
            clientBookingProvider.getTime(preferences.getString("id", "false")).removeEventListener(mListenerTime);
        }


    }




    /**
     * Draws the current mPolylinelist in blue and alternates between the two slots. The new line
     * is added first, then every tracked line and the other slot are removed, so exactly one route
     * stays visible. For example, the first call fills polyline, the second fills polyline2 and
     * clears polyline, and the third fills polyline again. An empty list draws nothing.
     */
    private void updatePolyline() {
        try {
            if (mPolylinelist.size() > 0) {
                mpolylineOptions = new PolylineOptions();
                mpolylineOptions.color(Color.BLUE);
                mpolylineOptions.width(7f);

                mpolylineOptions.addAll(mPolylinelist);
                if (polyline == null) {
                    polyline = mMap.addPolyline(mpolylineOptions);
                    // All lines tracked so far are removed before the new one is recorded, so the
                    // list only ever adds the line now on the map.
                    if (polyLines.size() > 0) {
                        for (Polyline poly : polyLines) {
                            poly.remove();
                        }
                    }
                    polyLines.add(polyline);
                    /**Eliminamos la segunda polyline*/
                    if (polyline2 != null) {
                        polyline2.remove();
                        polyline2 = null;
                    }
                } else {
                    polyline2 = mMap.addPolyline(mpolylineOptions);
                    if (polyLines.size() > 0) {
                        for (Polyline poly2 : polyLines) {
                            poly2.remove();
                        }
                    }
                    polyLines.add(polyline2);
                    if (polyline != null) {
                        polyline.remove();
                        polyline = null;
                    }

                }
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Straight-line distance in meters between two points, computed with Location.distanceTo, not
     * along the route.
     */
    public float CalculationByDistance(LatLng StartP, LatLng EndP) {
        Location loc = new Location("Source");
        loc.setLatitude(StartP.latitude);
        loc.setLongitude(StartP.longitude);
        Location loc2 = new Location("Destination");
        loc2.setLatitude(EndP.latitude);
        loc2.setLongitude(EndP.longitude);
        return loc.distanceTo(loc2);
    }






}
