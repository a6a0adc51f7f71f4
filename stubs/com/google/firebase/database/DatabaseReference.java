// Stand-in for Firebase Realtime Database (not served here): a location in the in-process tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path, null, null);
    }

    /** A slash path; empty segments (trailing or doubled slashes) are ignored. */
    public DatabaseReference child(String childPath) {
        return new DatabaseReference(db, FirebaseDatabase.concat(path, FirebaseDatabase.split(childPath)));
    }

    /** A child with a new unique key; nothing is written. */
    public DatabaseReference push() {
        return child(db.pushKey());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        return db.write(Collections.singletonMap(path, value));
    }

    /** Merges each key (which may be a path) under this location; null removes. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> changes = new LinkedHashMap<>();
        update.forEach((k, v) -> changes.put(FirebaseDatabase.concat(path, FirebaseDatabase.split(k)), v));
        return db.write(changes);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
