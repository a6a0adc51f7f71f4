// Stand-in for the Google Maps SDK's GoogleMap (the SDK needs Google Play services on the device;
// the map is a renderer): keeps the markers, polylines, camera and listeners the app sets, and
// calls listeners back on the main looper. Nothing is drawn.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = CameraPosition.builder().target(new LatLng(0, 0)).zoom(2f).build();
    private OnCameraIdleListener cameraIdleListener;
    private OnMapLoadedCallback pendingLoaded;
    private InfoWindowAdapter infoWindowAdapter;
    private View view;

    GoogleMap() {
    }

    /** Called by SupportMapFragment with its view; a waiting loaded callback runs on first layout. */
    void attach(View mapView) {
        view = mapView;
        mapView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            OnMapLoadedCallback callback = pendingLoaded;
            pendingLoaded = null;
            if (callback != null) main.post(callback::onMapLoaded);
        });
    }

    /** One plain map type is drawn, whatever is asked. */
    public void setMapType(int type) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** No my-location layer is drawn. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    /** Copy of the markers currently on the map (removed ones are gone). */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Copy of the polylines currently on the map (removed ones are gone). */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /** The camera jumps to the end at once; onFinish and the idle listener follow, posted. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        camera = update.applyTo(camera);
        main.post(() -> {
            if (callback != null) callback.onFinish();
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    /** Posted at once if the map view is laid out, else kept (replacing any waiting one) until it is. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null && view != null && view.isLaidOut()) {
            pendingLoaded = null;
            main.post(callback::onMapLoaded);
        } else {
            pendingLoaded = callback;
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
