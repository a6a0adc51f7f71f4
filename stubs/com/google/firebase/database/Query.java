// Stand-in for Firebase Realtime Database (not served here): a read of one path, optionally
// filtered by orderByChild(key).equalTo(value).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {

    final FirebaseDatabase db;
    final List<String> path;
    private final String orderBy;
    private final String equalTo;

    Query(FirebaseDatabase db, List<String> path, String orderBy, String equalTo) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String key) {
        return new Query(db, path, key, null);
    }

    public Query equalTo(String value) {
        return new Query(db, path, orderBy, value);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.listen(this, listener, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(this, listener);
    }

    boolean sameAs(Query other) {
        return path.equals(other.path) && Objects.equals(orderBy, other.orderBy)
                && Objects.equals(equalTo, other.equalTo);
    }

    /** The value this query sees in the tree: the node, or its matching children in order. */
    @SuppressWarnings("unchecked")
    Object read(Object root) {
        Object node = FirebaseDatabase.get(root, path);
        if (orderBy == null) return node;
        if (!(node instanceof Map)) return null;
        Map<String, Object> children = (Map<String, Object>) node;
        List<String> keys = new ArrayList<>();
        for (String key : children.keySet()) {
            if (equalTo == null || equalTo.equals(orderValue(children.get(key)))) keys.add(key);
        }
        // By the child's value as text (missing first), then by key.
        keys.sort(Comparator.comparing((String key) -> orderValue(children.get(key))).thenComparing(key -> key));
        Map<String, Object> result = new LinkedHashMap<>();
        for (String key : keys) result.put(key, children.get(key));
        return result.isEmpty() ? null : result;
    }

    DataSnapshot snapshot(Object value) {
        return new DataSnapshot(new DatabaseReference(db, path), value);
    }

    /** The text of the orderBy child of one child node ("" when missing or not a leaf). */
    private String orderValue(Object child) {
        Object leaf = FirebaseDatabase.get(child, FirebaseDatabase.split(orderBy));
        return leaf == null || leaf instanceof Map ? "" : leaf.toString();
    }
}
