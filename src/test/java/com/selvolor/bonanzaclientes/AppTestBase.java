package com.selvolor.bonanzaclientes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.storage.FirebaseStorage;
import com.google.gson.JsonObject;
import com.selvolor.bonanzaclientes.modelos.MapAnimator;
import com.selvolor.bonanzaclientes.ui.home.HomeFragment;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

/**
 * Host set-up shared by the tests: the server stand-in running, a fresh in-memory database and
 * Volley queue, Picasso's provider created as a device would, and helpers to let the main looper
 * and the network work until a condition holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    // Places of the server stand-in's data: the first three in the inner zone, the next two in
    // the service zone only, the last outside both.
    protected static final LatLng CATEDRAL = new LatLng(19.6560, -101.1850);
    protected static final LatLng PLAZA = new LatLng(19.6470, -101.1650);
    protected static final LatLng MERCADO = new LatLng(19.6680, -101.1950);
    protected static final LatLng ESTADIO = new LatLng(19.7250, -101.1600);
    protected static final LatLng CENTRAL = new LatLng(19.7050, -101.2300);
    protected static final LatLng AEROPUERTO = new LatLng(19.8480, -101.0260);

    // Flags that clear the screens left behind (the clear-task flag needs the new-task flag).
    protected static final int NEW_CLEAR_TASK = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    protected StandInServer server;
    protected Context context;
    // The last home drawer and driver search opened, to end them as the system would.
    protected ActivityController<navigationDrawer> homeScreen;
    protected ActivityController<RequestdriverActivity> searchScreen;
    private int fcmMark;


    @Before
    public void setUpHost() throws Exception {
        server = StandInServer.start();
        androidRetrofit();
        fcmMark = server.fcmMessages().size();
        clearStatic(FirebaseDatabase.class, "instance");
        clearStatic(FirebaseStorage.class, "instance");
        clearStatic(FirebaseInstanceId.class, "instance");
        clearStatic(volleysingleton.class, "instanciavolley");
        clearStatic(MapAnimator.class, "mapAnimator");
        clearStatic(com.google.android.libraries.places.api.Places.class, "instance");
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class, context.getPackageName() + ".com.squareup.picasso");
    }

    /**
     * Retrofit picks its platform once, by java.vm.name; picked as on a device, it hands its
     * callbacks to the main looper as the app expects, not to OkHttp's threads.
     */
    private static void androidRetrofit() throws Exception {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, AppTestBase.class.getClassLoader());
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Runs main-looper work and lets network replies arrive until the condition holds; the
     * device's clock moves on with the wait, so background loopers' delayed work (Picasso's) runs.
     */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /** The value stored at the path, read through the database's own listener. */
    protected static Object read(String path) {
        AtomicReference<Object> value = new AtomicReference<>();
        AtomicReference<Boolean> done = new AtomicReference<>(false);
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.set(snapshot.getValue());
                done.set(true);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitUntil("a read of " + path, done::get);
        return value.get();
    }

    protected void storeClient(String id, String nombre, String apellidos, String telefono) {
        context.getSharedPreferences("datos", Context.MODE_PRIVATE).edit()
                .putString("id", id).putString("nombre", nombre).putString("apellidos", apellidos)
                .putString("numero_tel", telefono).commit();
    }

    protected String pref(String key) {
        return context.getSharedPreferences("datos", Context.MODE_PRIVATE).getString(key, null);
    }

    /** The 4-digit code of the last SMS sent to the phone, as the gateway received it. */
    protected String smsCode(String phone) {
        List<String[]> sent = server.smsSent();
        String[] last = sent.get(sent.size() - 1);
        assertEquals(phone, last[0]);
        Matcher m = Pattern.compile("El codigo es '(\\d{4})'").matcher(last[1]);
        assertTrue(last[1], m.find());
        return m.group(1);
    }

    /** A real picture file (the app's own placeholder art) in the app's files folder, as a URI. */
    protected static android.net.Uri photoFile(Context context) {
        try {
            java.io.File file = new java.io.File(context.getFilesDir(), "foto.png");
            java.nio.file.Files.copy(java.nio.file.Paths.get("src/main/res/drawable/profile.png"), file.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            return android.net.Uri.fromFile(file);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the activity that the given one started last, as the system would. */
    protected static <T extends Activity> T openNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), next);
        if (!type.getName().equals(next.getComponent().getClassName())) {
            fail("expected " + type.getSimpleName() + " but got " + next.getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, next).setup().get();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The stand-in map of the map fragment with the given id. */
    protected static GoogleMap mapOf(FragmentActivity activity, int fragmentId) {
        return mapOf(activity.getSupportFragmentManager(), fragmentId);
    }

    protected static GoogleMap mapOf(FragmentManager fragments, int fragmentId) {
        SupportMapFragment fragment = (SupportMapFragment) fragments.findFragmentById(fragmentId);
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        fragment.getMapAsync(map::set);
        waitUntil("the map", () -> map.get() != null);
        return map.get();
    }

    /** Opens the home drawer for the stored client Juan Perez (68), with or without location permission. */
    protected navigationDrawer openHome(boolean locationAllowed) {
        storeClient("68", "Juan", "Perez", "4431234567");
        if (locationAllowed) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        homeScreen = Robolectric.buildActivity(navigationDrawer.class).setup();
        navigationDrawer drawer = homeScreen.get();
        idle();
        return drawer;
    }

    /** The home screen shown in the drawer's navigation host. */
    protected static HomeFragment home(navigationDrawer drawer) {
        Fragment host = drawer.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return (HomeFragment) host.getChildFragmentManager().getFragments().get(0);
    }

    protected static GoogleMap homeMap(navigationDrawer drawer) {
        return mapOf(home(drawer).getChildFragmentManager(), R.id.map);
    }

    /** Types text into a home autocomplete box (R.id.origen / R.id.destino) and presses search. */
    protected static void typePlace(navigationDrawer drawer, int boxId, String text) {
        EditText box = (EditText) home(drawer).getChildFragmentManager().findFragmentById(boxId).getView();
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Hands a finished activity's result to the one that started it for a result, as the system would. */
    protected static void returnResult(Activity caller, Activity finished) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** The marker of the map with the given title, or null. */
    protected static Marker marker(GoogleMap map, String title) {
        return map.getMarkers().stream().filter(m -> title.equals(m.getTitle())).findFirst().orElse(null);
    }

    /** The FCM messages sent to the token during this test, oldest first. */
    protected List<JsonObject> fcmTo(String token) {
        List<JsonObject> all = server.fcmMessages();
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : all.subList(fcmMark, all.size())) {
            if (token.equals(m.get("to").getAsString())) out.add(m.getAsJsonObject("data"));
        }
        return out;
    }

    /** Runs the steps with the app's plain HTTP calls (its backend) sent through the proxy at the port. */
    private static void viaProxyPort(int port, Runnable steps) {
        String standIn = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(port));
        try {
            steps.run();
        } finally {
            System.setProperty("http.proxyPort", standIn);
        }
    }

    /** Runs the steps with the backend unreachable, as with no network. */
    protected static void offline(Runnable steps) {
        viaProxyPort(1, steps);
    }

    /** Runs the steps with the backend answering an empty list, as with no zone points configured. */
    protected static void withoutZonePoints(Runnable steps) {
        HttpServer empty;
        try {
            empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        empty.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("[]".getBytes());
            exchange.close();
        });
        empty.start();
        try {
            viaProxyPort(empty.getAddress().getPort(), steps);
        } finally {
            empty.stop(0);
        }
    }

    /** A driver as the driver's app keeps it: record, token "token-ID" and a location under node. */
    protected static void driver(String id, String node, LatLng at) {
        db("Users/Conductores/" + id).setValue(Map.of("nombre", "Chofer" + id, "apellidos", "Ruiz", "numero", "4430" + id));
        db("tokens/choferes/" + id + "/token").setValue("token-" + id);
        locate(node, id, at);
    }

    /** A GeoFire location {g: geohash, l: [lat, lng]} under node/id. */
    protected static void locate(String node, String id, LatLng at) {
        double[][] range = {{-180, 180}, {-90, 90}};
        StringBuilder g = new StringBuilder();
        for (int bit = 0, ch = 0; g.length() < 10; bit++) {
            double[] r = range[bit % 2];
            double v = bit % 2 == 0 ? at.longitude : at.latitude;
            double mid = (r[0] + r[1]) / 2;
            ch = ch * 2 + (v >= mid ? 1 : 0);
            r[v >= mid ? 0 : 1] = mid;
            if (bit % 5 == 4) {
                g.append("0123456789bcdefghjkmnpqrstuvwxyz".charAt(ch));
                ch = 0;
            }
        }
        db(node + "/" + id).setValue(Map.of("g", g.toString(), "l", List.of(at.latitude, at.longitude)));
    }

    /** Client 68 signed in and RequestdriverActivity started as detalles_viaje.goToRequestDriver starts it. */
    protected RequestdriverActivity requestDriver(String origen, LatLng from, String destino, LatLng to) {
        storeClient("68", "Juan", "Perez", "4431234567");
        // A new request starts from the home, which empties the list of drivers already asked.
        context.getSharedPreferences("datos", Context.MODE_PRIVATE).edit().putString("", "[]").commit();
        Intent intent = new Intent(context, RequestdriverActivity.class)
                .putExtra("origin_lat", from.latitude).putExtra("origin_lng", from.longitude)
                .putExtra("destino_lat", to.latitude).putExtra("destino_lng", to.longitude)
                .putExtra("origen", origen).putExtra("destino", destino)
                .putExtra("distancia", "2.1 km").putExtra("tiempo", "5 mins").putExtra("geocercacheck", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        searchScreen = Robolectric.buildActivity(RequestdriverActivity.class, intent).setup();
        return searchScreen.get();
    }

    /**
     * The trip screen as the search opens it once driver 101, asked first, accepts, working at
     * driverAt; it has shown the acceptance.
     */
    protected MapClientBookingActivity acceptedTrip(String origen, LatLng from, String destino, LatLng to, LatLng driverAt) {
        driver("101", "Conductores_activos", from);
        locate("working_drivers", "101", driverAt);
        RequestdriverActivity search = requestDriver(origen, from, destino, to);
        waitUntil("the offer", () -> "create".equals(read("ClientBooking/68/status")));
        db("ClientBooking/68/status").setValue("accept");
        waitUntil("the trip screen", search::isFinishing);
        MapClientBookingActivity trip = openNext(search, MapClientBookingActivity.class);
        waitUntil("the acceptance", () -> text(trip, R.id.textViewstatusbooking).equals("Aceptado"));
        return trip;
    }
}
