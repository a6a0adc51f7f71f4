/*
 * Shows a map with the ride origin and the outline of the service zone. onCreate reads the origin
 * and destination from the Intent extras, asks for the map asynchronously and posts a Volley
 * request for the zone points at the same time. Because either may finish first, the outline is
 * stored as PolylineOptions and drawn by whichever of onResponse or onMapReady runs second. Both
 * run on the main thread, so it is drawn once. onMapReady also places two markers at the origin
 * and, after the map loads, fits the camera to the origin and a fixed point.
 */
package com.selvolor.bonanzaclientes;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.selvolor.bonanzaclientes.modelos.InfoAdapter;
import com.selvolor.bonanzaclientes.providers.ClientBookingProvider;
import com.selvolor.bonanzaclientes.retrofit.googleAPIprovider;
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
import com.google.gson.Gson;
import com.google.maps.android.ui.IconGenerator;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class nohemosllegado extends AppCompatActivity implements OnMapReadyCallback {

    private SupportMapFragment mMapfragment;
    private CircleImageView mCircleBack;
    private LatLng originlatlng;
    private double mextraoriginlat;
    private double mextraoriginlng;
    private String mextraorigen;
    private GoogleMap mMap;
    private LatLng destinolatlng;
    private double mextradestinolat;
    private double mextradestinolng;
    private String mextradestino;
    private TextView  mTextViewDistancia;
    private TextView mTextViewtiempo;
    private googleAPIprovider mGoogleApiProvider;
    private List<LatLng> mPolylinelist;
    private PolylineOptions mpolylineOptions;
    private TextView mTextViewOrigin;
    private TextView mTextViewDestino;
    private ClientBookingProvider clientBookingProvider;
    private String distanceText;
    private String durationText;
    private String distanceValue;
    private String durationValue;
    private boolean geocercadentro2;
    Toolbar mToolbar;
    MapView mapView;
    int width2;
    private int height2;
    private InfoAdapter infoAdapter;
    AlertDialog mAlertDialog;
    ArrayList<String> markerPlaces = new ArrayList<>();
    boolean geocercadentro;
    private Button mButtonRequest;
    private int minMetric2;
    private Marker marker1, marker2;
    private Object dato;
    private List<LatLng> geocerca = new ArrayList<LatLng>();

    private TypeDTO[] myTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nohemosllegado);
        clientBookingProvider = new ClientBookingProvider();
        mCircleBack = findViewById(R.id.circleback);

        mCircleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Screen size in pixels; the smaller side later sets the camera padding.
        width2 = getResources().getDisplayMetrics().widthPixels;
        height2 = getResources().getDisplayMetrics().heightPixels;
        mMapfragment=(SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
        mMapfragment.getMapAsync(this);
        // Missing extras default to 0, so a launch without them puts the origin at latitude 0,
        // longitude 0.
        mextraoriginlat=getIntent().getDoubleExtra("origin_lat",0);
        mextraoriginlng=getIntent().getDoubleExtra("origin_lng",0);
        mextradestinolat=getIntent().getDoubleExtra("destino_lat",0);
        mextradestinolng=getIntent().getDoubleExtra("destino_lng",0);
        mextradestino=getIntent().getStringExtra("destino");
        mextraorigen=getIntent().getStringExtra("origen");
        originlatlng=new LatLng(mextraoriginlat,mextraoriginlng);
        destinolatlng=new LatLng(mextradestinolat,mextradestinolng);
        mGoogleApiProvider=new googleAPIprovider(nohemosllegado.this);
        // The request starts before the map is ready; an outline that comes first is drawn by
        // onMapReady.
        checkgeocerca();
    }

    /**
     * Posts "accion=obtener_geocerca" to the server URL in R.string.ip and turns the JSON array of
     * points it returns into a closed gray outline. A network or server error reaches an empty
     * listener, so no outline is drawn.
     */
    private void checkgeocerca(){
        String url = getString(R.string.ip);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // An empty body draws nothing; an empty JSON array (no points configured) draws an
                // empty outline.
                if (!response.isEmpty()){
                    Gson gson = new Gson();
                    myTypes = gson.fromJson(response,TypeDTO[].class);
                    for (int i=0; i < myTypes.length; i++){
                        // Each point becomes a vertex in the order the server sent them.
                        LatLng latLng = new LatLng(Double.valueOf(myTypes[i].latitud),Double.valueOf(myTypes[i].longitud));
                        geocerca.add(latLng);
                    }
                    //obtener el valor de la geocerca 0 para unir el poligono
                    if (myTypes.length > 0) {
                        LatLng lastlatlng = new LatLng(Double.valueOf(myTypes[0].latitud),Double.valueOf(myTypes[0].longitud));
                        // Adding the first point again closes the shape; for example, four points
                        // give a five-vertex line whose last segment returns to the start.
                        geocerca.add(lastlatlng);
                    }
                    mPolylinelist=geocerca;
                    mpolylineOptions=new PolylineOptions();
                    mpolylineOptions.color(Color.GRAY);
                    mpolylineOptions.width(6f);
                    mpolylineOptions.startCap(new SquareCap());
                    mpolylineOptions.jointType(JointType.ROUND);
                    mpolylineOptions.addAll(mPolylinelist);
                    // If the map is not ready yet, the options are kept and onMapReady draws them.
                    if (mMap != null) {
                        mMap.addPolyline(mpolylineOptions);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> map = new HashMap<>();
                map.put("accion","obtener_geocerca");
                return map;
            }
        };
        volleysingleton.getInstanciavolley(nohemosllegado.this).addToRequestQueue(stringRequest);
    }


    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mMap =  googleMap;

        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // The zone outline, if its answer came before the map was ready.
        if (mpolylineOptions != null) {
            mMap.addPolyline(mpolylineOptions);
        }
        // The camera first jumps to a fixed point at zoom 12.5 and later animates to the fitted
        // bounds.
        mMap.moveCamera(CameraUpdateFactory
                .newCameraPosition
                        (new CameraPosition.Builder().target(new LatLng(19.7033854, -101.2006477))
                                .zoom(12.5f)                     // Sets the zoom
                                .build()));
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();


        // The bounds cover only the origin and that fixed point; the destination is not included.
        builder.include(originlatlng);
        builder.include(new LatLng(19.7033854, -101.2006477));
        final LatLngBounds bounds = builder.build();
        minMetric2 = Math.min(width2,height2);

        // newLatLngBounds needs the map's size, so the camera fit waits for the map-loaded
        // callback.
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

            @Override
            public void onMapLoaded() {
                // For example, on a 1080×1920 screen the padding is (int)(1080 × 0.30) = 324
                // pixels on each side.
                final int padding = (int) (minMetric2 * 0.30); // offset from the edges of the map, 30% of the smaller screen side
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                googleMap.animateCamera(cameraUpdate);

            }
        });
        // A drawable marker goes at the origin; addIcon then puts a text label marker at the same
        // place.
        marker1 = mMap.addMarker(new MarkerOptions().position(originlatlng).title("Origen").icon(BitmapDescriptorFactory.fromResource(R.drawable.origen)));
        IconGenerator iconfactoryorigen = new IconGenerator(nohemosllegado.this);
        // The bubble is turned 90 degrees and its content −90, so the "Origen" text stays upright.
        iconfactoryorigen.setRotation(90);
        iconfactoryorigen.setContentRotation(-90);
        iconfactoryorigen.setBackground(getResources().getDrawable(R.color.BlueV));
        iconfactoryorigen.setStyle(IconGenerator.STYLE_BLUE);
        addIcon(iconfactoryorigen,"Origen",originlatlng);

    }



    /**
     * Renders the text into a bitmap with the given generator. The anchor comes from the
     * generator, so the marker's tip sits on the position even though the icon is rotated.
     */
    private void addIcon(IconGenerator icongenerator, CharSequence text, LatLng postion){
        MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(icongenerator.makeIcon(text))).position(postion).anchor(icongenerator.getAnchorU(),icongenerator.getAnchorV());
        mMap.addMarker(markerOptions);
    }


}
