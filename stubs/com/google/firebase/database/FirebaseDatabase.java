// Stand-in for Firebase Realtime Database (not served here): an in-process tree shared by the
// whole process, with value listeners called back on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    static final Gson GSON = new Gson();

    // All process-wide state hangs off this field; tests drop it by setting it to null.
    private static FirebaseDatabase instance;

    // Tree of TreeMaps and leaves; stored nodes are never mutated (writes copy the changed path),
    // so a snapshot can keep a node as its copy of the data.
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private long lastPushTime;
    private int pushSeq;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, List.of());
    }

    /** A new key that sorts after every key made before it. */
    synchronized String pushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        pushSeq = now == lastPushTime ? pushSeq + 1 : 0;
        lastPushTime = now;
        return String.format("-%013d%06d", now, pushSeq);
    }

    /** Applies absolute path -> value writes (null removes), then tells changed listeners. */
    synchronized Task<Void> write(Map<List<String>, Object> changes) {
        for (Map.Entry<List<String>, Object> e : changes.entrySet()) {
            root = put(root, e.getKey(), 0, toTree(e.getValue()));
        }
        for (Registration r : registrations) {
            Object now = r.query.read(root);
            if (!Objects.equals(now, r.last)) {
                r.last = now;
                deliver(r, now);
            }
        }
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        done.setResult(null);
        return done.getTask();
    }

    synchronized void listen(Query query, ValueEventListener listener, boolean once) {
        Registration r = new Registration(query, listener);
        r.last = query.read(root);
        if (!once) registrations.add(r);
        deliver(r, r.last);
    }

    synchronized void unlisten(Query query, ValueEventListener listener) {
        registrations.removeIf(r -> {
            boolean match = r.listener == listener && r.query.sameAs(query);
            if (match) r.active = false;
            return match;
        });
    }

    private void deliver(Registration r, Object value) {
        DataSnapshot snapshot = r.query.snapshot(value);
        main.post(() -> {
            if (r.active) r.listener.onDataChange(snapshot);
        });
    }

    // ---- tree helpers ----

    static List<String> split(String path) {
        return Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toList();
    }

    static List<String> concat(List<String> a, List<String> b) {
        List<String> all = new ArrayList<>(a);
        all.addAll(b);
        return List.copyOf(all);
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Returns a copy of node with value placed at path[i..]; empty maps become null. */
    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> map = node instanceof Map
                ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<>();
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    /** Converts an app value to tree form: maps, strings, Long, Double, Boolean; lists by index. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) return number(value.toString());
        if (value instanceof Map<?, ?> m) {
            TreeMap<String, Object> map = new TreeMap<>();
            m.forEach((k, v) -> {
                Object child = toTree(v);
                if (child != null) map.put(String.valueOf(k), child);
            });
            return map.isEmpty() ? null : map;
        }
        if (value instanceof JsonElement json) {
            if (json.isJsonNull()) return null;
            if (json.isJsonObject()) return toTree(json.getAsJsonObject().asMap());
            if (json.isJsonArray()) {
                Map<String, Object> byIndex = new HashMap<>();
                for (int i = 0; i < json.getAsJsonArray().size(); i++) {
                    byIndex.put(String.valueOf(i), json.getAsJsonArray().get(i));
                }
                return toTree(byIndex);
            }
            JsonPrimitive p = json.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            return p.isNumber() ? number(p.getAsString()) : p.getAsString();
        }
        // Model objects, lists and arrays: Gson's field mapping.
        return toTree(GSON.toJsonTree(value));
    }

    private static Object number(String text) {
        BigDecimal n = new BigDecimal(text);
        try {
            return n.longValueExact();
        } catch (ArithmeticException notWhole) {
            return n.doubleValue();
        }
    }

    /** One listener registered on one query. */
    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        Object last;
        boolean active = true;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }
}
