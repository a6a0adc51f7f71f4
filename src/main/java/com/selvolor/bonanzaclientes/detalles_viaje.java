/*
 * Shows a trip's origin and destination on a map, estimates its time and price, and forwards the
 * trip to RequestdriverActivity. onCreate reads coordinates and place names from the launching
 * Intent, requests the map and starts checkgeocerca. That method runs a chain of geofence POSTs
 * that settles geocercadentro and geocercadentro2, then calls requestRouteAndFare.
 * requestRouteAndFare times the trip with the OSRM router and prices it with rates read from
 * Firebase, choosing the formula by the two flags. onMapReady separately draws the markers and the
 * route from drawRoute, which writes the same distanceValue and durationValue fields.
 */
package com.selvolor.bonanzaclientes;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.selvolor.bonanzaclientes.modelos.InfoAdapter;
import com.selvolor.bonanzaclientes.modelos.MapAnimator;
import com.selvolor.bonanzaclientes.providers.ClientBookingProvider;
import com.selvolor.bonanzaclientes.retrofit.googleAPIprovider;
import com.selvolor.bonanzaclientes.utils.DecodePoints;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.SquareCap;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.ui.IconGenerator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

public class detalles_viaje extends AppCompatActivity implements OnMapReadyCallback {
    private GoogleMap mMap;
    private SupportMapFragment mMapfragment;
    private TextView mTextViewOrigin;
    private TextView mTextViewDestino;
    private Button mButtonRequest;
    private LatLng origenlatlng;
    private LatLng destinolatlng;
    private TextView mTextViewtiempo;
    private TextView mTextViewDistancia;
    /**
     * Readable distance and duration texts from the Directions response parsed in drawRoute; null
     * until that response arrives, and forwarded as they are by goToRequestDriver.
     */
    private String distanceText;
    private String durationText;
    private Marker marker1;
    private Marker marker2;
    /**
     * Vertices of the three geofence polygons in server order, each closed by repeating its first
     * vertex; filled once per reply and never cleared.
     */
    private List<LatLng> geocerca = new ArrayList<>();
    private List<LatLng> geocerca2 = new ArrayList<>();
    private List<LatLng> geocerca3 = new ArrayList<>();
    MapView mapView;
    private  double mextraoriginlat;
    private double mextraoriginlng;
    private  double mextradestinolat;
    private double mextradestinolng;
    private String mextradestino;
    private String mextraorigen;
    private googleAPIprovider mGoogleApiProvider;
    /**
     * Points of whichever line was prepared last: the zone outline from checkgeocerca or the
     * decoded route from drawRoute.
     */
    private List<LatLng> mPolylinelist;
    /**
     * Kept as a field so onMapReady can draw a zone outline that was built before the map existed.
     */
    private PolylineOptions mpolylineOptions;
    private boolean mDirectRequest;
    private CircleImageView mCircleBack;
    AlertDialog mAlertDialog;
    private int  width,height2;
    private int width2;
    /**
     * Shorter screen side in pixels, the base for the 30% camera padding in onMapReady.
     */
    private int minMetric2;
    private InfoAdapter infoAdapter;
    /**
     * True when the destination is in polygon 1 and the origin in polygon 2; selects the full
     * per-km, per-minute and flag-fall fare and is forwarded as geocercacheck. It is set true as
     * soon as the destination test passes, before the origin test has an answer.
     */
    boolean geocercadentro;
    /**
     * True only when the origin missed polygon 2 but lies in polygon 3; selects the km_geocerca2
     * rate.
     */
    private boolean geocercadentro2;
    private ClientBookingProvider clientBookingProvider = new ClientBookingProvider();
    /**
     * This screen's own Volley queue, used only for the OSRM request and stopped in onDestroy; the
     * geofence requests go through volleysingleton instead.
     */
    RequestQueue requestQueue;
    ArrayList<String>  markerPlaces = new ArrayList<>();
    Toolbar mToolbar;
    private Object dato;
    /**
     * Distance in meters and duration in seconds, stored as strings from OSRM or Directions and
     * parsed with Double.valueOf wherever a time or price is computed.
     */
    private String distanceValue;
    private String durationValue;
    /**
     * Last parsed geofence reply; each step of the chain overwrites it before building its own
     * polygon.
     */
    private TypeDTO[] myTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalles_viaje);
        // Built here and installed as the map's info window adapter in onMapReady.
        infoAdapter = new InfoAdapter(getLayoutInflater());
        mCircleBack=findViewById(R.id.circleImageviewback);
        mCircleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        requestQueue = Volley.newRequestQueue(this);

        // The fragment must exist in activity_detalles_viaje, since getMapAsync is called on it
        // without a check.
        mMapfragment=  ((SupportMapFragment )getSupportFragmentManager().findFragmentById(R.id.map));

        mTextViewOrigin=findViewById(R.id.textVieworigen);
        mTextViewDestino=findViewById(R.id.textViewdestino);
        mTextViewtiempo=findViewById(R.id.textViewtime);
        mTextViewDistancia=findViewById(R.id.textViewDistancia);
        mButtonRequest=findViewById(R.id.Requestnow);
        mMapfragment.getMapAsync(this);
        // Missing extras default to 0, which puts the point at latitude 0, longitude 0 instead of
        // failing.
        mextraoriginlat= getIntent().getDoubleExtra("origin_lat",0);
        mextraoriginlng= getIntent().getDoubleExtra("origin_lng",0);
        mextradestinolat= getIntent().getDoubleExtra("destino_lat",0);
        mextradestinolng= getIntent().getDoubleExtra("destino_lng",0);
        // With directo true, goToRequestDriver runs at the end of onCreate and this screen closes
        // at once.
        mDirectRequest=getIntent().getBooleanExtra("directo",false);
        mextradestino=getIntent().getStringExtra("destino");
        mextraorigen=getIntent().getStringExtra("origen");
        origenlatlng=new LatLng(mextraoriginlat,mextraoriginlng);
        destinolatlng=new LatLng(mextradestinolat,mextradestinolng);

        ///Screen size, used for the camera padding when the map loads.
        DisplayMetrics metrics2 =getResources().getDisplayMetrics();
        width2 = metrics2.widthPixels;
        height2= metrics2.heightPixels;
        minMetric2=Math.min(width2,height2);

        mGoogleApiProvider=new googleAPIprovider(this);
        mTextViewOrigin.setText(mextraorigen);
        mTextViewDestino.setText(mextradestino);


        // Started before the map is ready. An outline whose response arrives before onMapReady is
        // drawn there.
        checkgeocerca();

        mButtonRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled at once so a second tap cannot start a second RequestdriverActivity
                // before this one finishes.
                mButtonRequest.setEnabled(false);
            goToRequestDriver();


            }
        });
        // Runs before any network reply, so geocercadentro is still false and distanceText and
        // durationText are still null when they are forwarded.
        if(mDirectRequest){
            goToRequestDriver();
        }
    }
    /**
     * Chained geofence lookup. First it tests the destination against polygon 1. Only when the
     * destination is inside does it test the origin against polygon 2, and only when that fails
     * does it test against polygon 3. The route and fare request starts only once the flags are
     * settled.
     */
    private void checkgeocerca() {

        // Server endpoint from the ip string resource; the first two steps post to it, and the
        // third posts to a fixed URL.
        final String ip =getString(R.string.ip);
        StringRequest stringRequest = new StringRequest(Request.Method.POST,ip, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                    // An empty body skips everything, including the route and fare request. An
                    // empty array (no points configured) is a zone that holds no point.
                    if (!response.isEmpty()) {
                        Gson gson = new Gson();
                        // Gson maps the JSON array onto TypeDTO, whose latitud and longitud
                        // strings are then parsed with Double.valueOf.
                        myTypes = gson.fromJson(response, TypeDTO[].class);
                        for (int i = 0; i < myTypes.length; i++) {

                            geocerca.add(new LatLng(Double.valueOf(myTypes[i].latitud),Double.valueOf(myTypes[i].longitud)));

                        }
                        // Repeats the first vertex to close the ring, so points A, B, C become A,
                        // B, C, A; skipped for an empty reply so index 0 is never read.
                        if (myTypes.length > 0) geocerca.add(new LatLng(Double.valueOf(myTypes[0].latitud),Double.valueOf(myTypes[0].longitud)));

                        // The false argument makes edges rhumb lines, not great-circle arcs. When
                        // the destination is outside polygon 1, the chain stops and the
                        // outside-zone rate applies.
                        if(PolyUtil.containsLocation(destinolatlng,geocerca,false)){
                            geocercadentro=true;
                            final String ip =getString(R.string.ip);
                            // Second step: posts the same accion as the first step and builds
                            // polygon 2 from the reply, which is tested against the origin.
                            StringRequest stringRequest = new StringRequest(Request.Method.POST,ip, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                        if (!response.isEmpty()) {
                                            Gson gson = new Gson();
                                            myTypes = gson.fromJson(response, TypeDTO[].class);
                                            for (int i = 0; i < myTypes.length; i++) {
                                                geocerca2.add(new LatLng(Double.valueOf(myTypes[i].latitud),Double.valueOf(myTypes[i].longitud)));
                                            }
                                            if (myTypes.length > 0) geocerca2.add(new LatLng(Double.valueOf(myTypes[0].latitud),Double.valueOf(myTypes[0].longitud)));

                                            // Origin in polygon 2 means the full-rate zone, so the
                                            // fare is requested now with no third call.
                                            if(PolyUtil.containsLocation(origenlatlng,geocerca2,false)){
                                                geocercadentro=true;
                                                geocercadentro2=false;
                                                requestRouteAndFare();
                                            }
                                            else{
                                                // Cleared here; the third reply decides whether the
                                                // polygon-3 rate (geocercadentro2) applies.
                                                geocercadentro=false;

                                                // Third step goes to a fixed URL with accion
                                                // obtener_geocerca2 instead of the ip resource.
                                                final String ip = "http://203.0.113.10/operaciones_android2.php";
                                                StringRequest stringRequest = new StringRequest(Request.Method.POST, ip, new Response.Listener<String>() {
                                                    @Override
                                                    public void onResponse(String response) {
                                                            if (!response.isEmpty()) {
                                                                Gson gson = new Gson();
                                                                myTypes = gson.fromJson(response, TypeDTO[].class);
                                                                for (int i = 0; i < myTypes.length; i++) {
                                                                    geocerca3.add(new LatLng(Double.valueOf(myTypes[i].latitud),Double.valueOf(myTypes[i].longitud)));
                                                                }
                                                                if (myTypes.length > 0) geocerca3.add(new LatLng(Double.valueOf(myTypes[0].latitud),Double.valueOf(myTypes[0].longitud)));
                                                                // Origin inside polygon 3 selects the km_geocerca2
                                                                // rate, otherwise the outside rate applies; either
                                                                // way geocercadentro ends false.
                                                                if(PolyUtil.containsLocation(origenlatlng,geocerca3,false)){
                                                                    geocercadentro2=true;
                                                                    geocercadentro=false;
                                                                }
                                                                else{
                                                                    geocercadentro2=false;
                                                                    geocercadentro=false;

                                                                }
                                                                // Called only after both flags are set, so
                                                                // requestRouteAndFare prices with the final zone.
                                                                requestRouteAndFare();
                                                            }
                                                    }
                                                }, new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        // A network failure at any step only shows this
                                                        // toast; the fare is never requested and the price
                                                        // stays empty.
                                                        Toast.makeText(detalles_viaje.this, "Verifica tu conexion a internet", Toast.LENGTH_LONG).show();
                                                    }
                                                }) {
                                                    @Override
                                                    protected Map<String, String> getParams() throws AuthFailureError {
                                                        Map<String, String> parametros = new HashMap<>();
                                                        parametros.put("accion", "obtener_geocerca2");
                                                        return parametros;
                                                    }
                                                };
                                                volleysingleton.getInstanciavolley(detalles_viaje.this).addToRequestQueue(stringRequest);
                                            }

                                        }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Toast.makeText(detalles_viaje.this, "Verifica tu conexion a internet", Toast.LENGTH_LONG).show();
                                }

                            }) {
                                @Override
                                protected Map<String, String> getParams() throws AuthFailureError {
                                    Map<String, String> parametros = new HashMap<>();
                                    parametros.put("accion", "obtener_geocerca");
                                    return parametros;
                                }
                            };
                            volleysingleton.getInstanciavolley(detalles_viaje.this).addToRequestQueue(stringRequest);
                        }
                        else{
                            // Destination outside polygon 1: both flags are cleared and the
                            // outside-zone rate applies.
                            geocercadentro=false;
                            geocercadentro2=false;
                            requestRouteAndFare();
                        }
                        // The gray polygon 1 outline is prepared whatever the zone outcome, right
                        // after the nested request is queued and before it is answered.
                        mPolylinelist=geocerca;
                        mpolylineOptions =new PolylineOptions();
                        mpolylineOptions.color(Color.GRAY);
                        mpolylineOptions.width(6f);
                        mpolylineOptions.startCap(new SquareCap());
                        mpolylineOptions.jointType(JointType.ROUND);
                        mpolylineOptions.addAll(mPolylinelist);
                        // Before onMapReady the map is null, and onMapReady then draws
                        // mpolylineOptions, so the outline is drawn once on either path.
                        if (mMap != null) {
                            mMap.addPolyline(mpolylineOptions);
                        }

                    }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(detalles_viaje.this, "Verifica tu conexion a internet", Toast.LENGTH_LONG).show();
            }

        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> parametros = new HashMap<>();
                parametros.put("accion", "obtener_geocerca");
                return parametros;
            }
        };
        // Queued on the shared volleysingleton queue, not on requestQueue.
        volleysingleton.getInstanciavolley(this).addToRequestQueue(stringRequest);
    }

    /**
     * Asks OSRM for the trip's distance and duration, shows the time estimate and prices the trip
     * by the zone flags that checkgeocerca settled.
     */
    private void requestRouteAndFare() {
        // Re-reads the same extras onCreate stored, with the same 0 defaults.
        mextraoriginlat= getIntent().getDoubleExtra("origin_lat",0);
        mextraoriginlng= getIntent().getDoubleExtra("origin_lng",0);
        mextradestinolat= getIntent().getDoubleExtra("destino_lat",0);
        mextradestinolng= getIntent().getDoubleExtra("destino_lng",0);

        // OSRM takes longitude before latitude for each point, with the two points separated by a
        // semicolon.
        String url="https://router.project-osrm.org/route/v1/driving/"+mextraoriginlng+","+mextraoriginlat+";"+mextradestinolng+","+mextradestinolat;
        JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            JSONArray routes = response.getJSONArray("routes");
                            // Only the first route is used; an empty routes array throws into the
                            // catch below and shows the connection toast.
                            JSONObject route = routes.getJSONObject(0);
                            distanceValue=route.getString("distance");
                            durationValue=route.getString("duration");
                            // Minutes are OSRM seconds divided by 60 plus 1.2 per km, rounded:
                            // 5000 m and 600 s give 10 + 6 = 16, shown as 16min.
                            mTextViewtiempo.setText(Math.round( Double.valueOf(durationValue)/60 + (Double.valueOf(distanceValue)/1000) *1.2 ) +"min");

                            // Rates are read once from Firebase; if the node is missing nothing is
                            // shown, and onCancelled does nothing.
                            clientBookingProvider.getInfo().addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot snapshot) {
                                    if(snapshot.exists()){

                                        // All five rate children must be present and numeric, as
                                        // each is parsed from its text form.
                                        Double km=Double.valueOf(snapshot.child("km").getValue().toString());
                                        Double min=Double.valueOf(snapshot.child("min").getValue().toString());
                                        Double banderaso=Double.valueOf(snapshot.child("banderaso").getValue().toString());
                                        Double km_geocerca2=Double.valueOf(snapshot.child("km_geocerca2").getValue().toString());
                                        Double km_fgeocerca=Double.valueOf(snapshot.child("km_fgeocerca").getValue().toString());



                                        if(geocercadentro){
                                            // Full fare is km per kilometer, plus min per minute
                                            // of the unrounded time estimate, plus banderaso. With
                                            // km 8, min 2, banderaso 20, 5000 m and 600 s this
                                            // gives 40 + 2 × 16 + 20 = 92, shown as $92.0.
                                            Double precio= ((km*Double.valueOf(distanceValue)/1000)+(min*((Double.valueOf(durationValue)/60) + (Double.valueOf(distanceValue)/1000) *1.2  ))+banderaso);

                                            // "%.1f" follows the device's default locale, so the
                                            // decimal separator can be a comma.
                                            mTextViewDistancia.setText("$" +String.format("%.1f",precio));
                                        }
                                        else if(geocercadentro2){
                                            // Distance-only rate with no time or flag-fall part:
                                            // km_geocerca2 of 12 over 5000 m gives $60.0. The
                                            // branch below has the same shape with km_fgeocerca.
                                            Double precio= (km_geocerca2*Double.valueOf(distanceValue)/1000);
                                            mTextViewDistancia.setText("$" +String.format("%.1f",precio));
                                        }
                                        else {
                                            Double precio= (km_fgeocerca*Double.valueOf(distanceValue)/1000);
                                            mTextViewDistancia.setText("$" +String.format("%.1f",precio));
                                        }


                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError error) {

                                }
                            });


                        } catch (Exception e) {
                            // Also reached on malformed or unexpected JSON, not only on connection
                            // problems.
                            Toast.makeText(detalles_viaje.this, "Verifica tu conexion a internet", Toast.LENGTH_LONG).show();

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(detalles_viaje.this, "Verifica tu conexion a internet", Toast.LENGTH_LONG).show();
                    }
                });
        requestQueue.add(postRequest);
    }

    /**
     * Forwards the trip to RequestdriverActivity with coordinates, names, Directions texts and
     * geocercadentro. It sets result code 5 for a caller that started this screen for a result,
     * then closes this screen.
     */
    public void goToRequestDriver() {

        Intent intentdetalles = new Intent(detalles_viaje.this, RequestdriverActivity.class);
        intentdetalles.putExtra("origin_lat", origenlatlng.latitude);
        intentdetalles.putExtra("origin_lng", origenlatlng.longitude);
        intentdetalles.putExtra("destino_lat", destinolatlng.latitude);
        intentdetalles.putExtra("destino_lng", destinolatlng.longitude);
        intentdetalles.putExtra("origen", mextraorigen);
        intentdetalles.putExtra("destino", mextradestino);
        intentdetalles.putExtra("distancia", distanceText);
        intentdetalles.putExtra("tiempo", durationText);
        // Only the polygon 1 and 2 flag is sent, with whatever value the geofence chain has
        // reached at the moment of the call; geocercadentro2 is not forwarded.
        intentdetalles.putExtra("geocercacheck",geocercadentro);
        intentdetalles.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intentdetalles);
        // Set before finish so the caller receives code 5 when this activity closes.
        this.setResult(5);
        finish();
    }

    /**
     * Fetches Google Directions for origin and destination, draws the overview polyline in blue,
     * and stores leg 0's texts and values; the values overwrite any that OSRM wrote.
     */
    private void drawRoute() {
        mGoogleApiProvider.getDirections(origenlatlng,destinolatlng).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                try {
                    // Retrofit delivers this callback on the main thread, so mMap and the views
                    // can be touched here.
                    JSONObject jsonObject= new JSONObject(response.body());
                    JSONArray jsonArray = jsonObject.getJSONArray("routes");
                    JSONObject route= jsonArray.getJSONObject(0);
                    JSONObject polylines= route.getJSONObject("overview_polyline");
                    String points= polylines.getString("points");
                    mPolylinelist= DecodePoints.decodePoly(points);
                    mpolylineOptions=new PolylineOptions();
                    mpolylineOptions.color(Color.BLUE);
                    mpolylineOptions.width(8f);
                    mpolylineOptions.startCap(new SquareCap());
                    mpolylineOptions.jointType(JointType.ROUND);
                    mpolylineOptions.addAll(mPolylinelist);
                    mMap.addPolyline(mpolylineOptions);

                    JSONArray legs= route.getJSONArray("legs");
                    JSONObject leg = legs.getJSONObject(0);
                    JSONObject distance= leg.getJSONObject("distance");
                    JSONObject duration= leg.getJSONObject("duration");
                    distanceText=  distance.getString("text");
                    durationText=  duration.getString("text");
                    // Directions value fields are in meters and seconds, the same units as OSRM,
                    // so the fare formula can read either source.
                    distanceValue= distance.getString("value");
                    durationValue=  duration.getString("value");

                } catch (Exception e) {
                    // Any missing field or bad body only logs, and the route line and texts stay
                    // unset.
                    Log.d("Error","Error econtrado"+ e.getMessage() );
                }
            }

            // A network failure is silent: no route line is drawn, and distanceText and
            // durationText stay null.
            @Override
            public void onFailure(Call<String> call, Throwable t) {

            }
        });
    }
    private void startAnim(){
        // The null check keeps the animation from running before onMapReady has set mMap.
        if(mMap != null ){
            MapAnimator.getInstance().animateRoute(mMap,mPolylinelist,this);
            MapAnimator.getInstance().animateRoute(mMap,mPolylinelist,this);
        }
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mMap = googleMap;
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.setInfoWindowAdapter(infoAdapter);
        // The zone outline, if its response came before the map was ready.
        if (mpolylineOptions != null) {
            googleMap.addPolyline(mpolylineOptions);
        }
        // The route request starts only here because its callback draws on mMap.
        drawRoute();
        // Starts at fixed coordinates and zoom 12.5 until the map has loaded and the camera moves
        // to the trip bounds.
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition (new
                CameraPosition.Builder().target(new LatLng(19.7033854, -101.2006477)).zoom(12.5f).build()));
        // Plain origin and destination markers; marker1 and marker2 are kept only to read their
        // positions for the bounds, and addIcon adds a second, labelled marker at each point.
        marker1=googleMap.addMarker(new MarkerOptions().position(origenlatlng).title("Origen").icon(BitmapDescriptorFactory.fromResource(R.drawable.origen)));
        marker2=googleMap.addMarker(new MarkerOptions().position(destinolatlng).icon(BitmapDescriptorFactory.fromResource(R.drawable.destino2)));

        IconGenerator iconFactory = new IconGenerator(this);
        // The bubble is rotated 90 degrees and its content back by -90, so the label text stays
        // upright.
        iconFactory.setRotation(90);
        iconFactory.setContentRotation(-90);
        iconFactory.setBackground(getResources().getDrawable(R.color.BlueV));
        iconFactory.setStyle(IconGenerator.STYLE_BLUE);
        addIcon(iconFactory,"Origen",origenlatlng);

        // Same settings repeated before the destination label, because makeIcon uses the factory's
        // current state.
        iconFactory.setRotation(90);
        iconFactory.setContentRotation(-90);
        iconFactory.setBackground(getResources().getDrawable(R.color.BlueV));
        iconFactory.setStyle(IconGenerator.STYLE_BLUE);
        addIcon(iconFactory,"Destino",destinolatlng);

        ///Take the bounds of both markers and fit the camera to them once the map loads.
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(marker1.getPosition());
        builder.include(marker2.getPosition());
        // Bounds cover the two markers; an origin equal to the destination gives single-point
        // bounds.
        LatLngBounds bounds = builder.build();

        // newLatLngBounds with padding needs the map laid out, so the camera move waits for the
        // load callback.
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // A 1080 × 2340 screen gives 1080 × 0.30 = 324 px of padding on each side.
                int padding2=(int) (minMetric2 * .30); // offset from edges of the map 30% of screen
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding2);

                googleMap.animateCamera(cu);

            }

        });
    }

    /**
     * Needs mMap set, so it can be used from onMapReady onward; the anchor comes from the factory
     * so the bubble's tip sits on position.
     */
    private void addIcon(IconGenerator iconFactory, CharSequence text, LatLng position) {
        MarkerOptions markerOptions = new MarkerOptions().
                icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(text))).
                position(position).
                anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());

        mMap.addMarker(markerOptions);
    }

    /**
     * Stops this screen's own request queue, whose dispatcher threads would otherwise outlive it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only this queue stops here; the geofence requests were queued on volleysingleton and are
        // not affected.
        requestQueue.stop();
    }
}
