// Stand-in for GeoFire (not served here): locations kept under a database node, each key holding
// {"g": geohash, "l": {"0": lat, "1": lng}}; only reading them is needed here.
package com.firebase.geofire;

import com.google.firebase.database.DatabaseReference;

public class GeoFire {

    private final DatabaseReference ref;

    public GeoFire(DatabaseReference ref) {
        this.ref = ref;
    }

    public DatabaseReference getDatabaseReference() {
        return ref;
    }

    /** A live query for the keys within radiusKm of center. */
    public GeoQuery queryAtLocation(GeoLocation center, double radiusKm) {
        return new GeoQuery(ref, center, radiusKm);
    }
}
