/*
 * Lets a rider choose a trip's origin and destination on a map, either from two Places
 * autocomplete boxes or by panning the map so its centre is reverse-geocoded when the camera
 * stops. Fused location fixes centre the camera once and bias both search boxes around the user.
 * They also feed one GeoFire query whose enter, move and exit events add, animate and remove
 * driver markers. Either request button fetches a polygon from the server and opens a trip screen
 * or a not-covered screen, depending on whether the origin lies inside it. The shared flags
 * origen_img and mLocationStep decide which point the idle camera rewrites, and onMapReady must
 * run before location updates start, because it builds mlocationrequest and sets mMap.
 */
package com.selvolor.bonanzaclientes.ui.home;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.selvolor.bonanzaclientes.R;
import com.selvolor.bonanzaclientes.TypeDTO;
import com.selvolor.bonanzaclientes.detalles_viaje;
import com.selvolor.bonanzaclientes.modelos.Drvierlocation;
import com.selvolor.bonanzaclientes.nohemosllegado;
import com.selvolor.bonanzaclientes.providers.GeofireProvider;
import com.selvolor.bonanzaclientes.providers.TokenProvider;
import com.selvolor.bonanzaclientes.utils.CarMoveAnim;
import com.selvolor.bonanzaclientes.volleysingleton;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryEventListener;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.google.firebase.database.DatabaseError;
import com.google.gson.Gson;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnMapReadyCallback so that getMapAsync in onViewCreated hands the map to onMapReady.
 * Most handlers here dereference mMap, so they rely on that callback having run first.
 */
public class HomeFragment extends Fragment implements OnMapReadyCallback {


    /**
     * Scoped to this fragment through ViewModelProviders.of(this) and obtained in onCreateView.
     */
    private HomeViewModel homeViewModel;

    /**
     * The inflated fragment_home layout; onViewCreated looks up the buttons and image views in it.
     */
    private View root;

    //MAPAS,UBICACION Y PLACES
    private GoogleMap mMap;
    /**
     * The child map fragment with id map; its getMapAsync call leads to onMapReady.
     */
    private SupportMapFragment mMapfragment;
    /**
     * Created in onViewCreated. startLocation, onRequestPermissionsResult and onActivityResult
     * register locationCallback with it, and onDestroyView unregisters it.
     */
    FusedLocationProviderClient  mfusedlocation;
    /**
     * The latest fix written by locationCallback. It stays null until the first fix, so onMapReady
     * falls back to a fixed centre for the search bias, and getActivedrives reads it as the query
     * centre.
     */
    private LatLng mCurrentLatLng;
    /**
     * Built in onMapReady with a 1000 ms interval and fastest interval, high accuracy, and a 5 m
     * smallest displacement, so slight jitter under 5 m does not trigger a callback.
     */
    LocationRequest mlocationrequest;
    /**
     * Origin search box. limitsearch and onMapReady set its country and bias, and onCameraIdle
     * writes the geocoded address into it.
     */
    AutocompleteSupportFragment mAutocomplete;
    /**
     * Destination search box, configured in the same way as the origin box.
     */
    AutocompleteSupportFragment mAutocompletedestino;
    /**
     * Button that switches back to origin mode and restarts location updates so the camera
     * recentres on the user.
     */
    private Button Obtenerlocalizacion;
    Toolbar mToolbar;
    /**
     * Indicators for origin mode (4) and destination mode (5). The mode switches show one and hide
     * the other.
     */
    ImageView mimageView4,mimageView5;
    private Button mButtonRequestDriver,mButtonRequestprice;
    /**
     * Loaded in onMapReady from preferences under the key "true"; when set, location starts
     * automatically once the map is ready.
     */
    boolean mcheckLocationmoveinicie;
    /**
     * The origin point, set by the origin autocomplete or by onCameraIdle in origin mode. Both
     * request buttons refuse to send anything while it or latLngD is null.
     */
    LatLng latLng;
    /**
     * The destination point, set by the destination autocomplete or by onCameraIdle when
     * origen_img is 2.
     */
    LatLng latLngD;
    private MapView mapView;

    private PolylineOptions mpolylineOptions;
    private List<LatLng> mPolylinelist;


    //Conductores activados
    private GeofireProvider mGeofireProvider;
    /**
     * Created in onViewCreated before generatetoken uses it at the end of that method.
     */
    private TokenProvider mTokenProvider;
    private boolean firstime=true;
    /**
     * One-shot flag: the next fix moves the camera to the user and clears it. The location button
     * sets it again so that a tap recentres.
     */
    private boolean mcheckLocationmove=true;
    /**
     * One marker per driver key, with the key stored as the marker tag. onKeyEntered scans it to
     * avoid a second marker for the same key, and onKeyExited scans it to find the marker to
     * remove.
     */
    private List<Marker> mDriversMarkers =new ArrayList<>();

    /**
     * Counts origin geocodes triggered by the camera. It starts at 2 and is set back to 1 by the
     * location button.
     */
    int mLocationStep=2;

    /**
     * Written to preferences, empty, in onViewCreated through saveArrayList.
     */
    private ArrayList<String> idchoferescancelados= new ArrayList<>();
    //Shared Preferences aqui donde se guardar los datos en el telefono

    SharedPreferences preferences;


    /**
     * Vertices from the last non-empty polygon response. Each response from either button replaces
     * the array.
     */
    private TypeDTO[] myTypes;


    /**
     * Selection mode: 0 before setup, 1 while choosing the origin, 2 while choosing the
     * destination. onCameraIdle geocodes the camera centre into the origin on 1 and into the
     * destination on 2.
     */
    int origen_img=0;




    /**
     * Places client created in mautocompletedestino, after onViewCreated has made sure Places is
     * initialized.
     */
    PlacesClient mPlaces;

    private LatLng origenlatlng;
    /**
     * Origin label passed as the "origen" extra: a place name from autocomplete, or an address
     * line from the camera geocoder.
     */
    String nombre_origen;
    /**
     * Destination label passed as the "destino" extra, filled in the same two ways as
     * nombre_origen.
     */
    String nombre_destino;




    /**
     * punto11 to punto134 are 34 fixed vertices in order. punto11 and punto134 hold the same
     * coordinates, so the sequence ends where it starts.
     */
    private LatLng punto11 = new LatLng (19.641216, -101.198628);
    private LatLng punto12 = new LatLng (19.631798, -101.195324);
    private LatLng punto13 = new LatLng (19.630707, -101.187513);
    private LatLng punto14 = new LatLng (19.630707, -101.161689);
    private LatLng punto15 = new LatLng (19.642893, -101.148965);
    private LatLng punto16 = new LatLng (19.671708, -101.150510);
    private LatLng punto17 = new LatLng (19.678376, -101.163857);
    private LatLng punto18 = new LatLng (19.677245, -101.178834);
    private LatLng punto19 = new LatLng (19.677346, -101.183297);

    private LatLng punto110 = new LatLng (19.677816, -101.185808);
    private LatLng punto111 = new LatLng (19.678159, -101.186570);
    private LatLng punto112 = new LatLng (19.677684, -101.188056);
    private LatLng punto113 = new LatLng (19.677633, -101.188587);
    private LatLng punto114 = new LatLng (19.678689, -101.189789);
    private LatLng punto115 = new LatLng (19.679906, -101.192600);
    private LatLng punto116 = new LatLng (19.680537, -101.194832);
    private LatLng punto117 = new LatLng (19.680466, -101.195722);
    private LatLng punto118 = new LatLng (19.680537, -101.197578);
    /**
     * Repeats the coordinates of punto118, so two consecutive vertices coincide.
     */
    private LatLng punto119 = new LatLng (19.680537, -101.197578);


    private LatLng punto120 = new LatLng (19.680734, -101.200378);
    private LatLng punto121 = new LatLng (19.680426, -101.200866);
    private LatLng punto122 = new LatLng (19.676183, -101.202330);
    private LatLng punto123 = new LatLng (19.675385, -101.202770);
    private LatLng punto124 = new LatLng (19.675132, -101.202963);
    private LatLng punto125 = new LatLng (19.671808, -101.208875);
    private LatLng punto126 = new LatLng (19.668070, -101.208414);
    private LatLng punto127 = new LatLng (19.664958, -101.206000);
    private LatLng punto128 = new LatLng (19.663705, -101.208714);

    private LatLng punto129 = new LatLng (19.661199, -101.218799);
    private LatLng punto130 = new LatLng (19.661128, -101.221513);
    private LatLng punto131 = new LatLng (19.657824, -101.222344);
    private LatLng punto132 = new LatLng (19.645366, -101.219104);
    private LatLng punto133 = new LatLng (19.645123, -101.209341);
    private LatLng punto134 = new LatLng (19.641216, -101.198628);

    /**
     * Collects all 34 vertices in order. The request buttons test the origin against geocerca,
     * which is filled from the server response, not against this array.
     */
    private LatLng[]puntosGeocerca = {
            punto11, punto12,
            punto13, punto14,
            punto15, punto16,
            punto17, punto18,
            punto19, punto110,
            punto111, punto112,
            punto113, punto114,
            punto115, punto116,
            punto117, punto118,
            punto119, punto120,
            punto121, punto122,
            punto123, punto124,
            punto125, punto126,
            punto127, punto128,
            punto129, punto130,
            punto131, punto132,
            punto133, punto134
    };


    /*-----------------------------GEOCERCA---------------------------------*/

    private  List<LatLng> geocerca = new ArrayList<>();



    //inicializando ubicacion



    LocationCallback locationCallback = new LocationCallback(){

        // A batch can hold several fixes. Each fix runs the whole update, so the camera, the
        // driver query and the search bias end on the last fix in the batch.
        @Override
        public void onLocationResult(LocationResult locationResult) {
            for (Location locatio: locationResult.getLocations()){


                // Fixes that arrive while the fragment has no activity are dropped, because the
                // steps below need the map and the autocomplete fragments.
                if (getActivity()!=null)
                {
                    // Set before getActivedrives and limitsearch, because both read mCurrentLatLng
                    // as their centre.
                    mCurrentLatLng= new LatLng(locatio.getLatitude(),locatio.getLongitude());

                    if (firstime){
                        firstime=false;
                    }

                    // The first result starts the nearby-driver query; later ones move it to the
                    // user.
                    getActivedrives();

                    if (mcheckLocationmove){
                        mcheckLocationmove=false;
                        // moveCamera jumps without animation to zoom 19 on the fix. In origin mode
                        // the idle camera that follows geocodes this point into the origin box.
                        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(
                                new CameraPosition.Builder().target(new LatLng(locatio.getLatitude(),locatio.getLongitude()))
                                        .zoom(19f).build()
                        ));
                    }
                    // Runs on every fix, so the autocomplete bias box follows the user as they
                    // move.
                    limitsearch();
                }

            }
        }
    };



    /**
     * Last known position of each driver id, kept next to mDriversMarkers. onKeyMoved reads the
     * previous point from it as the start of the animation.
     */
    private ArrayList<Drvierlocation> mDriversLocation= new ArrayList<>();

    /**
     * Camera idle handler assigned in onViewCreated; onMapReady attaches it to the map.
     */
    GoogleMap.OnCameraIdleListener mCamera;
    /**
     * The single origin or destination pin drawn by addIcon. Each call removes the previous pin,
     * so only the latest origin or destination pin is on the map at any time.
     */
    private Marker markerborrar;
    // The nearby-driver query, one for the view, centred on the user.
    private GeoQuery mGeoQuery;

    private  int width2;
    private  int height2;






    /**
     * Only inflates the layout and keeps it in root; all lookups and listeners are set up in
     * onViewCreated.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        homeViewModel =
                ViewModelProviders.of(this).get(HomeViewModel.class);
        root = inflater.inflate(R.layout.fragment_home, container, false);

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //inicializar el mapa
        mMapfragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // Asynchronous; onMapReady receives the map later, and that is where the camera listener
        // and the location request are attached.
        mMapfragment.getMapAsync(this);
        //localizacion
        mfusedlocation= LocationServices.getFusedLocationProviderClient(getActivity());


        //inicializar places
        boolean isInitialized = Places.isInitialized();
        // Places must be initialized before the autocomplete fragments and Places.createClient in
        // mautocompletedestino are used. The check keeps it to one initialize per process.
        if (!isInitialized) {
            Places.initialize(getActivity().getApplicationContext(), getResources().getString(R.string.google_maps_key));
        }
        //inicializar token provider
        mTokenProvider = new TokenProvider();

        //inicializar botones de localizacion origen y destino
        Obtenerlocalizacion=root.findViewById(R.id.btnLocation);
        // Both indicators start hidden; the end of this method shows indicator 4 for the initial
        // origin mode.
        mimageView4=root.findViewById(R.id.imageView4);
        mimageView4.setVisibility(View.GONE);
        mimageView5=root.findViewById(R.id.imageView5);
        mimageView5.setVisibility(View.GONE);



        mGeofireProvider=new GeofireProvider("Conductores_activos");
        //inicializar autocomplete
        mautocompleteorigen();
        mautocompletedestino();


        mButtonRequestprice= root.findViewById(R.id.pedirprecio);
        mButtonRequestDriver= root.findViewById(R.id.btnRequestdriver);



        // The private "datos" file holds the "id" read by generatetoken, the "true" auto-start
        // flag and the list saved by saveArrayList. It must be loaded before those calls at the
        // end of this method.
        preferences= getActivity().getSharedPreferences("datos",Context.MODE_PRIVATE);


        mButtonRequestDriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDriver();
            }

            // Fetches the polygon and routes the trip by where the origin falls. This version is
            // the only path that adds the "directo" extra.
            private void requestDriver() {
                // Both points must be chosen. Otherwise only a toast is shown and the button stays
                // enabled.
                if (latLng != null && latLngD != null){

                    // The button stays disabled until onActivityResult or a Volley error
                    // re-enables it; an empty response leaves it disabled.
                    mButtonRequestDriver.setEnabled(false);

                    /*-----------------------------GEOCERCA---------------------------------*/
                    StringRequest  stringRequestE= new StringRequest(Request.Method.POST, "http://203.0.113.10/operaciones_android2.php", new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            // A non-empty body is parsed as the polygon. Any vertex that
                            // Double.valueOf cannot parse throws inside this listener.
                            if (!response.isEmpty()){

                                Gson gson = new Gson();

                                // For example, a response with vertices A, B and C builds geocerca
                                // as [A, B, C, A] through the loop and the closing line below.
                                myTypes  = gson.fromJson(response,TypeDTO[].class);

                                for (int i = 0; i < myTypes.length; i++) {
                                    // The polygon is closed by appending the first vertex again,
                                    // so n server points become n+1 entries; an empty array stays
                                    // empty and holds no point.
                                    geocerca.add
                                            (new LatLng(Double.valueOf(myTypes[i].latitud) , Double.valueOf(myTypes[i].longitud)));
                                }
                                //VOLVEMOS A COLOCAR EL PRIMER PUNTO COMO EL ULTIMO, ASI CIERRAMOS LA GEOCERCA
                                if (myTypes.length > 0) geocerca.add(new LatLng(Double.valueOf(myTypes[0].latitud) , Double.valueOf(myTypes[0].longitud)));

                                // With geodesic false, PolyUtil treats the polygon edges as rhumb
                                // lines instead of great-circle arcs.
                                if (PolyUtil.containsLocation(latLng, geocerca, false)){

                                    // Inside the polygon, the trip screen gets the coordinates and
                                    // labels of both points.
                                    Intent intent= new Intent(getActivity().getApplicationContext(), detalles_viaje.class);
                                    intent.putExtra("origin_lat",latLng.latitude);
                                    intent.putExtra("origin_lng",latLng.longitude);
                                    intent.putExtra("destino_lat",latLngD.latitude);
                                    intent.putExtra("destino_lng",latLngD.longitude);
                                    intent.putExtra("origen",nombre_origen);
                                    intent.putExtra("directo",true);
                                    intent.putExtra("destino",nombre_destino);
                                    // Both branches replace geocerca with an empty list, so
                                    // vertices from this response never mix with those of the next
                                    // request.
                                    geocerca= new ArrayList<>();
                                    // Request code 5 is not 2, so onActivityResult reacts only to
                                    // the result code. A result of 5 finishes the host activity,
                                    // and any other result re-enables the buttons.
                                    startActivityForResult(intent,5);



                                }else
                                if (!PolyUtil.containsLocation(latLng, geocerca, false)){

                                    // SHOW SOME ERROR MESSAGE SAYING IT'S OUT OF THE POLYGON
                                    Intent intent = new Intent(getActivity().getApplicationContext(),nohemosllegado.class);
                                    intent.putExtra("origin_lat",latLng.latitude);
                                    intent.putExtra("origin_lng",latLng.longitude);
                                    intent.putExtra("destino_lat",latLngD.latitude);
                                    intent.putExtra("destino_lng",latLngD.longitude);
                                    intent.putExtra("origen",nombre_origen);
                                    intent.putExtra("destino",nombre_destino);
                                    geocerca= new ArrayList<>();
                                    startActivityForResult(intent,5);
                                }


                            }



                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network or server failure is the only path in this listener that
                            // re-enables the button without a trip screen returning.
                            mButtonRequestDriver.setEnabled(true);
                            Toast.makeText(getActivity(), "Verifica tu conexion a internet", Toast.LENGTH_LONG).show();
                        }
                    })
                    {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> parametros = new HashMap<>();

                            parametros.put("accion","obtener_geocerca2");


                            return parametros;
                        }
                    };

                    // Queued on the shared Volley queue; the listeners above run when the response
                    // arrives.
                    volleysingleton.getInstanciavolley(getActivity()).addToRequestQueue(stringRequestE);
                    /*-----------------------------FIN DE GEOCERCA---------------------------------*/
                }

               else

                    Toast.makeText(getActivity(), "Llene los datos de destino u origen", Toast.LENGTH_SHORT).show();



            }
        });

        mButtonRequestprice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestDriver();
            }

            // Same polygon flow as the driver button. It disables only this button and does not
            // add "directo" to the trip screen's extras.
            private void requestDriver() {
                // Both points are required here too; otherwise a toast is shown and nothing is
                // sent.
                if (latLng != null && latLngD != null){

                    // Disabled until onActivityResult runs with a result code other than 5, or a
                    // failed request re-enables it; an empty response keeps it disabled.
                    mButtonRequestprice.setEnabled(false);

                    /*-----------------------------GEOCERCA---------------------------------*/
                    StringRequest  stringRequestE= new StringRequest(Request.Method.POST, "http://203.0.113.10/operaciones_android2.php", new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            if (!response.isEmpty()){

                                Gson gson = new Gson();

                                // Replaces the vertices left by any earlier request from either
                                // button.
                                myTypes  = gson.fromJson(response,TypeDTO[].class);

                                for (int i = 0; i < myTypes.length; i++) {
                                    // Same closing step as the driver request: the first vertex is
                                    // appended once more after the loop, when there is one.
                                    geocerca.add
                                            (new LatLng(Double.valueOf(myTypes[i].latitud) , Double.valueOf(myTypes[i].longitud)));
                                }
                                //VOLVEMOS A COLOCAR EL PRIMER PUNTO COMO EL ULTIMO, ASI CIERRAMOS LA GEOCERCA
                                if (myTypes.length > 0) geocerca.add(new LatLng(Double.valueOf(myTypes[0].latitud) , Double.valueOf(myTypes[0].longitud)));

                                // Same rhumb-line point-in-polygon test, with the closed ring
                                // built above.
                                if (PolyUtil.containsLocation(latLng, geocerca, false)){

                                    Intent intent= new Intent(getActivity().getApplicationContext(), detalles_viaje.class);
                                    intent.putExtra("origin_lat",latLng.latitude);
                                    intent.putExtra("origin_lng",latLng.longitude);
                                    intent.putExtra("destino_lat",latLngD.latitude);
                                    intent.putExtra("destino_lng",latLngD.longitude);
                                    intent.putExtra("origen",nombre_origen);
                                    intent.putExtra("destino",nombre_destino);
                                    // Cleared before the trip screen starts, so a later request
                                    // rebuilds the polygon from scratch.
                                    geocerca= new ArrayList<>();
                                    startActivityForResult(intent,5);



                                }else
                                if (!PolyUtil.containsLocation(latLng, geocerca, false)){

                                    // SHOW SOME ERROR MESSAGE SAYING IT'S OUT OF THE POLYGON
                                    Intent intent = new Intent(getActivity().getApplicationContext(),nohemosllegado.class);
                                    intent.putExtra("origin_lat",latLng.latitude);
                                    intent.putExtra("origin_lng",latLng.longitude);
                                    intent.putExtra("destino_lat",latLngD.latitude);
                                    intent.putExtra("destino_lng",latLngD.longitude);
                                    intent.putExtra("origen",nombre_origen);
                                    intent.putExtra("destino",nombre_destino);
                                    geocerca= new ArrayList<>();
                                    // Both branches return through request code 5 to the same
                                    // onActivityResult handling.
                                    startActivityForResult(intent,5);
                                }


                            }



                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Failure path: re-enables this button and asks the user to check the
                            // connection.
                            mButtonRequestprice.setEnabled(true);
                            Toast.makeText(getActivity(), "Verifica tu conexion a internet", Toast.LENGTH_LONG).show();
                        }
                    })
                    {
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> parametros = new HashMap<>();

                            parametros.put("accion","obtener_geocerca2");


                            return parametros;
                        }
                    };

                    volleysingleton.getInstanciavolley(getActivity()).addToRequestQueue(stringRequestE);
                    /*-----------------------------FIN DE GEOCERCA---------------------------------*/
                }

                else

                    Toast.makeText(getActivity(), "Llene los datos de destino u origen", Toast.LENGTH_SHORT).show();



            }
        });





        //Evento de on click

        Obtenerlocalizacion.setOnClickListener(new View.OnClickListener() {
            // Returns to origin mode. Indicator 4 is shown, and indicator 5 is hidden when
            // destination mode was active.
            @Override
            public void onClick(View v) {

                mimageView4.setVisibility(View.VISIBLE);
                // With the step at 1, the next camera idle geocodes the map centre into the origin
                // even if origen_img were not 1.
                mLocationStep=1;

                // Mode 0 or 2 becomes 1. Mode 1 stays 1 without touching indicator 5.
                if(origen_img==0)
                {
                    origen_img=1;

                }
                else
                    if (origen_img==2)
                    {
                        origen_img=1;
                        mimageView5.setVisibility(View.GONE);
                    }

                // Lets the next fix move the camera to the user once more; startLocation then
                // re-registers the callback.
                mcheckLocationmove=true;
                startLocation();


            }
        });




        mCamera = new GoogleMap.OnCameraIdleListener() {
            // Runs each time the map stops moving and writes the camera centre into whichever
            // point the mode selects. When the step is 1 and origen_img is 2, both blocks run on
            // the same idle.
            @Override
            public void onCameraIdle() {
                try
                {
                    // mLocationStep starts at 2, so this branch runs at startup only because
                    // origen_img is 1; the location button sets it to 1, and the ++ below stops
                    // further geocoding unless origen_img is still 1.
                    if (mLocationStep==1 || origen_img==1)
                    {
                        // Reverse-geocodes with the device Geocoder, asking for at most one
                        // result.
                        Geocoder geocoder= new Geocoder(getActivity().getApplicationContext());
                        latLng=mMap .getCameraPosition().target;
                        // If no address comes back, get(0) throws and the catch below ends the
                        // handler. latLng has already moved to the centre, but the text and the
                        // pin stay unchanged.
                        List<Address> addressList = geocoder.getFromLocation(latLng.latitude,latLng.longitude,1);


                        String address = addressList.get(0).getAddressLine(0);

                        // Same blue rotated pin style that the autocomplete handlers use for the
                        // origin.
                        IconGenerator generator = new IconGenerator(getContext());
                        generator.setRotation(90);
                        generator.setContentRotation(-90);

                        generator.setBackground(getResources().getDrawable(R.color.BlueV));
                        generator.setStyle(IconGenerator.STYLE_BLUE);

                        // Replaces any existing pin with an "Origen" pin at the camera centre.
                        addIcon(generator,"Origen",latLng);

                        mAutocomplete.setText(address);
                        nombre_origen=address;
                        // Moves the step past 1, so later idles geocode the origin only while
                        // origen_img is 1.
                        mLocationStep++;

                    }
                    if (origen_img==2)
                    {
                        Geocoder geocoder= new Geocoder(getActivity().getApplicationContext());
                        // Unlike the origin block, the pin is drawn before geocoding, so a failed
                        // lookup still moves the "Destino" pin and latLngD but leaves the text as
                        // it was.
                        latLngD=mMap .getCameraPosition().target;

                        IconGenerator generator = new IconGenerator(getContext());
                        generator.setRotation(90);
                        generator.setContentRotation(-90);

                        generator.setBackground(getResources().getDrawable(R.color.BlueV));
                        generator.setStyle(IconGenerator.STYLE_BLUE);

                        addIcon(generator,"Destino",latLngD);
                        List<Address> addressList = geocoder.getFromLocation(latLngD.latitude,latLngD.longitude,1);

                        String address = addressList.get(0).getAddressLine(0);
                        mAutocompletedestino.setText(address);
                        nombre_destino=address;

                    }

                }
                catch (Exception e)
                {

                }



            }
        };

        // Starts in origin mode, so the first idle after the map is ready fills the origin from
        // the camera centre.
        origen_img=1;
        mimageView4.setVisibility(View.VISIBLE);

        // Stores an empty list, which is written as the JSON text [].
        saveArrayList(idchoferescancelados);
        // Runs last, after preferences and mTokenProvider have both been set above.
        generatetoken();




    }




    /**
     * Serializes the list to a JSON array string with Gson and writes it asynchronously with
     * apply().
     */
    public void saveArrayList(ArrayList<String> list){
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(list);
        editor.putString("", json);
        editor.apply();
    }
    private void getActivedrives()
    {
        // Moving the one query makes drivers it leaves behind exit; a query per fix would let a
        // stale one remove drivers still near the user.
        if (mGeoQuery != null) {
            mGeoQuery.setCenter(new GeoLocation(mCurrentLatLng.latitude, mCurrentLatLng.longitude));
            return;
        }
        // First fix only: opens the query with radius 1 around the user and attaches the listener
        // once. Later fixes take the setCenter path above.
        mGeoQuery = mGeofireProvider.getActiveDrivers(mCurrentLatLng,1);
        mGeoQuery.addGeoQueryEventListener(new GeoQueryEventListener() {
            @Override
            public void onKeyEntered(String key, GeoLocation location) {
                // A key that already has a marker is ignored, so a repeated enter event adds no
                // duplicate marker or location entry.
                for (Marker marker: mDriversMarkers)
                {
                    if (marker.getTag()!= null)
                    {
                        if (marker.getTag().equals(key))
                        {
                            return;
                        }
                    }
                }
                LatLng mdriverlocation= new LatLng(location.latitude,location.longitude);

                // Driver marker at the reported position, tagged with the key so the exit and move
                // events can find it.
                Marker mdriver = mMap.addMarker(new MarkerOptions().position(mdriverlocation).title("conductor")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.imageonline_co_whitebackgroundremoved)));

                mdriver.setTag(key);
                mDriversMarkers.add(mdriver);

                // Keeps the entry position so that the first move can animate from it.
                Drvierlocation drvierlocation= new Drvierlocation();

                drvierlocation.setId(key);
                drvierlocation.setLatLng(mdriverlocation);
                mDriversLocation.add(drvierlocation);


            }

            @Override
            public void onKeyExited(String key) {
                // Finds the marker by tag, removes it from the map and from both lists, then
                // stops.
                for (Marker marker : mDriversMarkers) {
                    if (marker.getTag() != null) {
                        if (marker.getTag().equals(key)) {
                            marker.remove();
                            mDriversMarkers.remove(marker);

                            mDriversLocation.remove(getPosicionDriver(key));
                            // The break is needed because the list was just modified inside a
                            // for-each loop; continuing would throw
                            // ConcurrentModificationException.
                            break;
                        }
                    }
                }
            }

            @Override
            public void onKeyMoved(String key, GeoLocation location) {
                for (Marker marker: mDriversMarkers)
                {
                    LatLng nuevalatlng = new LatLng(location.latitude,location.longitude);
                    LatLng ultimalatlng =null;
                    int  posicion= getPosicionDriver(marker.getTag().toString());
                    if (marker.getTag()!= null)
                    {
                        if (marker.getTag().equals(key))
                        {

                            // Each move animates from the last known position, the entry
                            // position for the first move.
                            if (mDriversLocation.get(posicion).getLatLng()!=null){
                                ultimalatlng=mDriversLocation.get(posicion).getLatLng();
                            }
                            mDriversLocation.get(posicion).setLatLng(new LatLng(location.latitude,location.longitude));
                            if (ultimalatlng!=null)
                            {
                                // Animates the marker from the last stored point to the new one;
                                // the stored point has already been updated for the next move.
                                CarMoveAnim.carAnim(marker,ultimalatlng,nuevalatlng);
                            }
                        }
                    }
                }

            }

            @Override
            public void onGeoQueryReady() {

            }

            @Override
            public void onGeoQueryError(DatabaseError error) {

            }
        });

    }

    //obtener posicion
    private int getPosicionDriver(String idconductor)
    {
        // Returns the index of the first entry with the id. It returns 0 both for a match at index
        // 0 and for no match.
        int posicion=0;
        for (int i=0; i<mDriversLocation.size();i++)
        {
            if (idconductor.equals(mDriversLocation.get(i).getId()))
            {
                posicion=i;
                break;
            }
        }
        return posicion;
    }
    //restringiendo busqueda
    private void limitsearch(){

        // Corners 5000 m north-east and south-west of the user give a bias box about 7 km a side.
        LatLng norte = SphericalUtil.computeOffset(mCurrentLatLng,5000,45);
        LatLng sur = SphericalUtil.computeOffset(mCurrentLatLng,5000,225);
        mAutocomplete.setCountry("MEX");
        // RectangularBounds takes the south-west corner first and the north-east corner second.
        // Both boxes get the same bounds.
        mAutocomplete.setLocationBias(RectangularBounds.newInstance(sur,norte));


        mAutocompletedestino.setCountry("MEX");
        mAutocompletedestino.setLocationBias(RectangularBounds.newInstance(sur,norte));
    }


    // origen places
    private void mautocompleteorigen(){
        mAutocomplete=(AutocompleteSupportFragment)getChildFragmentManager().findFragmentById(R.id.origen);
        // Only ID, LAT_LNG and NAME are requested, which are exactly the fields that
        // onPlaceSelected reads.
        mAutocomplete.setPlaceFields(Arrays.asList(Place.Field.ID,Place.Field.LAT_LNG,Place.Field.NAME));
        mAutocomplete.setHint("Lugar de origen");
        mAutocomplete.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(@NonNull Place place) {
                // Takes the place name and point as the origin for the request buttons.
                nombre_origen= place.getName();
                latLng=place.getLatLng();


                CameraPosition mCameraPosition = new CameraPosition.Builder()
                        .target(latLng)
                        .zoom(18f)
                        .build();
                // A one-second animation to zoom 18. Because origen_img is set to 1 below, the
                // idle camera that follows geocodes the same point and replaces nombre_origen with
                // the address line.
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition),1000,null);
                mimageView4.setVisibility(View.VISIBLE);

                //agregar pin
                IconGenerator generator = new IconGenerator(getContext());
                generator.setRotation(90);
                generator.setContentRotation(-90);

                generator.setBackground(getResources().getDrawable(R.color.BlueV));
                generator.setStyle(IconGenerator.STYLE_BLUE);
                addIcon(generator,"Origen",latLng);

                mimageView5.setVisibility(View.GONE);
                // Origin mode: indicator 4 is shown and 5 is hidden, matching what the location
                // button does.
                origen_img=1;

            }

            @Override
            public void onError(@NonNull Status status) {

            }
        });


    }

    // destino places
    private void mautocompletedestino(){
        // Needs Places to be initialized, which onViewCreated does before calling this method.
        mPlaces = Places.createClient(getActivity().getApplicationContext());
        mAutocompletedestino=(AutocompleteSupportFragment)getChildFragmentManager().findFragmentById(R.id.destino);
        mAutocompletedestino.setPlaceFields(Arrays.asList(Place.Field.ID,Place.Field.LAT_LNG,Place.Field.NAME));
        mAutocompletedestino.setHint("Lugar de destino");
        mAutocompletedestino.setOnPlaceSelectedListener(new PlaceSelectionListener() {



            @Override
            public void onPlaceSelected(@NonNull Place place) {
                nombre_destino= place.getName();
                // Sets the destination. With origen_img set to 2 below, the idle camera after the
                // animation re-geocodes latLngD and replaces nombre_destino with the address line.
                latLngD=place.getLatLng();


                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                        .target(latLngD)
                        .zoom(18f)
                        .build()
                ));
                mimageView5.setVisibility(View.VISIBLE);

                IconGenerator generator = new IconGenerator(getContext());
                generator.setRotation(90);
                generator.setContentRotation(-90);

                generator.setBackground(getResources().getDrawable(R.color.BlueV));
                generator.setStyle(IconGenerator.STYLE_BLUE);

                addIcon(generator,"Destino",latLngD);
                mimageView4.setVisibility(View.GONE);
                // Destination mode: later camera idles write the map centre into latLngD until the
                // origin is chosen again.
                origen_img=2;


            }

            @Override
            public void onError(@NonNull Status status) {

            }
        });


    }

    /**
     * Removes the previous pin before adding the new one, so the map shows one pin. The anchor
     * comes from the generator so that the bubble points at the position.
     */
    private void addIcon(IconGenerator iconFactory, CharSequence text, LatLng position) {
        MarkerOptions markerOptions;
        if (markerborrar != null) {
            markerborrar.remove();
        }
        markerOptions = new MarkerOptions().
                icon(BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon(text))).
                position(position).
                anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV());

        markerborrar = mMap.addMarker(markerOptions);
    }


    /**
     * Attaches the idle handler, sets a default search bias when there is no fix yet, builds the
     * location request, and may start location automatically.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;

        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        // From here on, every camera stop runs mCamera, including the move below.
        mMap.setOnCameraIdleListener(mCamera);


        // Without a fix, both boxes are biased to a 5000 m offset box around the fixed centre used
        // for the initial camera.
        if (mCurrentLatLng == null){

            LatLng norte = SphericalUtil.computeOffset(new LatLng(19.7033854,-101.2006477),5000,45);
            LatLng sur = SphericalUtil.computeOffset(new LatLng(19.7033854,-101.2006477),5000,225);
            mAutocomplete.setCountry("MEX");
            mAutocomplete.setLocationBias(RectangularBounds.newInstance(sur,norte));


            mAutocompletedestino.setCountry("MEX");
            mAutocompletedestino.setLocationBias(RectangularBounds.newInstance(sur,norte));




        }

        // Must exist before startLocation; the location button calls startLocation and relies on
        // this having run.
        mlocationrequest= new LocationRequest();
        mlocationrequest.setInterval(1000);
        mlocationrequest.setFastestInterval(1000);
        mlocationrequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mlocationrequest.setSmallestDisplacement(5);

        // Initial view at zoom 12.5 on the fixed centre. Its idle fills the origin, since
        // origen_img is already 1.
        mMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(new LatLng(19.7033854, -101.2006477))
                .zoom(12.5f).build()
        ));


        // Defaults to true, so location starts automatically on first use. Cancel in the
        // permission rationale dialog stores false and turns this off.
        mcheckLocationmoveinicie=preferences.getBoolean(String.valueOf(true),true);

        if (mcheckLocationmoveinicie){

            // Location starts automatically only when a provider is enabled; otherwise it waits
            // for the location button.
            if (gpsActived())
            {
                origen_img=1;
                mimageView4.setVisibility(View.VISIBLE);
                // Clears only the local copy; the stored preference is unchanged.
                mcheckLocationmoveinicie=false;
                startLocation();
            }

        }

        // Starts the driver query here only if a fix arrived before the map was ready; otherwise
        // the first fix starts it.
        if (mCurrentLatLng!= null){
            getActivedrives();
        }

    }




    ///Permisos de la app
    private void startLocation(){
        // Runtime permission checks apply from API 23 on; below that, only the provider check
        // remains.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED){

                if (gpsActived())

                {

                    // Callbacks run on this thread's looper, which is the main thread in these UI
                    // callbacks, so locationCallback can touch the map.
                    mfusedlocation.requestLocationUpdates(mlocationrequest,locationCallback, Looper.myLooper());
                    // The built-in location layer stays off; the app shows its own pins instead.
                    mMap.setMyLocationEnabled(false);
                }
                else {
                    showAlertDialogNOGPS();

                }

            }else {
                // Without the fine location permission, the request goes through
                // checkLocationPermissions, which answers with request code 1.
                checkLocationPermissions();
            }
        }else {
            if (gpsActived())
            {
                mfusedlocation.requestLocationUpdates(mlocationrequest,locationCallback, Looper.myLooper());
                mMap.setMyLocationEnabled(false);

            }
            else {
                showAlertDialogNOGPS();

            }
        }
    }

    /**
     * Handles request code 1. A denial leads back to checkLocationPermissions, which shows the
     * rationale dialog or asks again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 1){
            // Needs a non-empty result with the first permission granted; an empty array counts as
            // denied.
            if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED){
                    if (gpsActived())
                    {
                        mfusedlocation.requestLocationUpdates(mlocationrequest,locationCallback, Looper.myLooper());
                        mMap.setMyLocationEnabled(false);
                    }
                    else {
                        showAlertDialogNOGPS();

                    }
                }else {
                    checkLocationPermissions();
                }
            }else {
                checkLocationPermissions();
            }
        }
    }


    /**
     * Code 2 comes back from the location settings screen. Any other request, in practice the trip
     * screens started with 5, is judged by its result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);

        if (requestCode == 2 && gpsActived()){
            // Updates start only when fine or coarse location is granted; with neither, it returns
            // silently.
            if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            mfusedlocation.requestLocationUpdates(mlocationrequest,locationCallback, Looper.myLooper());
            mMap.setMyLocationEnabled(false);
        }
        else if (requestCode==2){

            // Location is still off after the settings screen, so the dialog is shown again.
            showAlertDialogNOGPS();

        }
        else
            if (resultCode==5)
            {
                // A trip screen returned result 5, which closes the host activity.
                finishactivi();
            }
            else
            {
                // Any other trip screen result re-enables both request buttons, which their click
                // handlers had disabled.
                mButtonRequestDriver.setEnabled(true);
                mButtonRequestprice.setEnabled(true);
            }


    }


    /**
     * The location updates and the driver query end with the view they draw on.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops fixes from reaching locationCallback, which would otherwise keep using this view's
        // map.
        mfusedlocation.removeLocationUpdates(locationCallback);
        if (mGeoQuery != null) {
            // Detaches the driver listeners and drops the query, so a new view starts a fresh
            // query on its first fix.
            mGeoQuery.removeAllListeners();
            mGeoQuery = null;
        }
    }

    private void finishactivi(){

        // Closes the activity that hosts this fragment.
        getActivity().finish();
    }


    ///Dialogo de ubicacion
    private void showAlertDialogNOGPS(){
        // Offers the location settings screen. Returning from it arrives in onActivityResult with
        // code 2.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Por favor activa tu ubicacion para continuar")
                        .setPositiveButton("Configuraciones", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent= new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                // Request code 2 makes onActivityResult re-check the providers and
                                // either start updates or show this dialog again.
                                startActivityForResult(intent,2);
                            }
                        }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    //Comprobacion de gps

    private boolean gpsActived(){
        boolean isActive= false;
        // A comma-separated list of enabled provider names; for example, "network,gps" returns
        // true and "passive" returns false.
        String locationProviders = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        System.out.println("Provider contains=> " + locationProviders);
        // Either GPS or network location is enough to count as active.
        if (locationProviders.contains(LocationManager.GPS_PROVIDER) || locationProviders.contains(LocationManager.NETWORK_PROVIDER)) {
            isActive= true;
        }
        return isActive;

    }

    ///permisos de la app
    private void checkLocationPermissions(){
       // Acts only while fine location is not granted, and then either explains first or asks
       // directly, always with request code 1.
       if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
               !=PackageManager.PERMISSION_GRANTED){ //aun no se tiene el permiso dado
          // True after an earlier denial. The dialog explains why, and its buttons also store the
          // auto-start flag that onMapReady reads.
          if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)){
              new AlertDialog.Builder(getActivity())
                      .setTitle("Proporciona los permisos para continuar")
                      .setMessage("Activa tu ubicacion para poder encontrar tu direccion de manera mas sencilla")
                      .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                              requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                              SharedPreferences.Editor editor = preferences.edit();
                              // Stores true, so later map loads start location automatically
                              // again.
                              editor.putBoolean(String.valueOf(true), true);
                              editor.apply();





                          }
                      }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {

                      SharedPreferences.Editor editor = preferences.edit();
                      // Stores false, so onMapReady no longer starts location by itself; the
                      // location button still can.
                      editor.putBoolean(String.valueOf(true), false);
                      editor.apply();

                      dialog.dismiss();
                  }
              }).create().show();

          }else {
              // First request, or a case where the system shows no rationale; the answer arrives
              // in onRequestPermissionsResult.
              requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);

          }

       }
    }

    void generatetoken(){


        // Reads the stored user id and falls back to the string "false" when none is saved. The
        // value is passed to TokenProvider.create as it is.
        String user_id= preferences.getString("id","false");

        mTokenProvider.create(user_id);
    }






}
