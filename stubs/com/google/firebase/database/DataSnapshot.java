// Stand-in for Firebase Realtime Database (not served here): an immutable copy of the data at a
// location (or of a query's matching children) at one moment.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), FirebaseDatabase.get(value, FirebaseDatabase.split(path)));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    /** Long, Double, String, Boolean, a Map copy, or null. */
    public Object getValue() {
        return copy(value);
    }

    /** The value mapped to type by Gson (String gives a leaf's text); null when absent. */
    public <T> T getValue(Class<T> type) {
        if (value == null) return null;
        return FirebaseDatabase.GSON.fromJson(FirebaseDatabase.GSON.toJsonTree(value), type);
    }

    /** Children in key order, or in the query's order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map<?, ?> map) {
            map.forEach((k, v) -> children.add(new DataSnapshot(ref.child((String) k), v)));
        }
        return children;
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map<?, ?> map)) return node;
        Map<String, Object> out = new HashMap<>();
        map.forEach((k, v) -> out.put((String) k, copy(v)));
        return out;
    }
}
