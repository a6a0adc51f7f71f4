// Stand-in for GeoFire (not served here): watches the GeoFire node through one value listener and
// reports keys whose "l" location is within the radius (great-circle distance).
package com.firebase.geofire;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class GeoQuery {

    private static final double EARTH_RADIUS_KM = 6371.0;

    private final DatabaseReference ref;
    private GeoLocation center;
    private final double radiusKm;
    private final List<GeoQueryEventListener> listeners = new ArrayList<>();
    private Map<String, GeoLocation> inside = new LinkedHashMap<>();
    private ValueEventListener dbListener;
    private boolean ready;

    GeoQuery(DatabaseReference ref, GeoLocation center, double radiusKm) {
        this.ref = ref;
        this.center = center;
        this.radiusKm = radiusKm;
    }

    /**
     * GeoFire's GeoQuery throws IllegalArgumentException when the same listener is added twice;
     * this stub adds it again, so that listener would get every event twice.
     */
    public void addGeoQueryEventListener(GeoQueryEventListener listener) {
        listeners.add(listener);
        if (dbListener == null) {
            dbListener = ref.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    update(snapshot);
                }

                // Database errors are dropped here, so onGeoQueryError is never called; GeoFire's
                // query calls it on its listeners when a read is cancelled.
                @Override
                public void onCancelled(DatabaseError error) {
                }
            });
        } else if (ready) {
            // A late listener gets its own entered events and ready, later on the main looper.
            Map<String, GeoLocation> now = new LinkedHashMap<>(inside);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!listeners.contains(listener)) return;
                now.forEach(listener::onKeyEntered);
                listener.onGeoQueryReady();
            });
        }
    }

    /** Moves the query: keys now out of range exit, keys now in range enter (on the main looper). */
    public void setCenter(GeoLocation center) {
        this.center = center;
        if (dbListener == null) return;
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (dbListener != null) update(snapshot);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    /** Stops the query: drops every listener and the database listener. */
    public void removeAllListeners() {
        listeners.clear();
        if (dbListener != null) ref.removeEventListener(dbListener);
        dbListener = null;
        inside = new LinkedHashMap<>();
        ready = false;
    }

    private void update(DataSnapshot snapshot) {
        ValueEventListener current = dbListener;
        Map<String, GeoLocation> now = new LinkedHashMap<>();
        for (DataSnapshot child : snapshot.getChildren()) {
            GeoLocation at = location(child.child("l"));
            if (at != null && distanceKm(center, at) <= radiusKm) now.put(child.getKey(), at);
        }
        Map<String, GeoLocation> before = inside;
        inside = now;
        now.forEach((key, at) -> {
            GeoLocation old = before.get(key);
            if (old == null) each(l -> l.onKeyEntered(key, at));
            else if (old.latitude != at.latitude || old.longitude != at.longitude) each(l -> l.onKeyMoved(key, at));
        });
        for (String key : before.keySet()) {
            if (!now.containsKey(key)) each(l -> l.onKeyExited(key));
        }
        if (dbListener != current) return; // stopped by a callback
        if (!ready) {
            ready = true;
            each(GeoQueryEventListener::onGeoQueryReady);
        }
    }

    /** Calls each listener still registered (a callback may remove them all). */
    private void each(Consumer<GeoQueryEventListener> event) {
        for (GeoQueryEventListener l : new ArrayList<>(listeners)) {
            if (listeners.contains(l)) event.accept(l);
        }
    }

    private static GeoLocation location(DataSnapshot l) {
        Object lat = l.child("0").getValue();
        Object lng = l.child("1").getValue();
        if (!(lat instanceof Number) || !(lng instanceof Number)) return null;
        return new GeoLocation(((Number) lat).doubleValue(), ((Number) lng).doubleValue());
    }

    /** Haversine great-circle distance. */
    private static double distanceKm(GeoLocation a, GeoLocation b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.latitude))
                * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
