// Stand-in for fused location's FusedLocationProviderClient (needs Google Play services on the
// device): registers with the device's LocationManager for the GPS and network providers and
// hands each fix to the callback as a LocationResult on the given looper.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderClient {
    private final LocationManager manager;
    private final Map<LocationCallback, List<LocationListener>> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        Looper target = looper != null ? looper : Looper.myLooper();
        removeLocationUpdates(callback);
        List<LocationListener> added = new ArrayList<>();
        try {
            List<String> all = manager.getAllProviders();
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                // Only the device's GPS and network providers, when present and enabled, feed the
                // callback. With neither, the task still succeeds and no fix ever comes, whereas
                // the fused provider chooses its own sources.
                if (!all.contains(provider) || !manager.isProviderEnabled(provider)) continue;
                LocationListener listener = location ->
                        callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                manager.requestLocationUpdates(provider, request.getInterval(),
                        request.getSmallestDisplacement(), listener, target);
                added.add(listener);
            }
        } catch (SecurityException e) {
            for (LocationListener listener : added) manager.removeUpdates(listener);
            return Tasks.forException(e);
        }
        listeners.put(callback, added);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        List<LocationListener> old = listeners.remove(callback);
        if (old != null) {
            for (LocationListener listener : old) manager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
