// Stand-in for Firebase Realtime Database (Google's servers can't be had here): one in-memory tree
// for the whole process, shared by every reference. Writes apply at once; their tasks complete
// and listeners hear of them on the main thread. goOffline() plays the connection's drop: the
// writes queued with onDisconnect() are applied then.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private Map<String, Object> root = new HashMap<>();
    private final List<Query.Registration> registrations = new ArrayList<>();
    private final List<Runnable> onDisconnect = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /** The connection drops: the server applies the writes queued with onDisconnect(). */
    public void goOffline() {
        List<Runnable> queued = new ArrayList<>(onDisconnect);
        onDisconnect.clear();
        for (Runnable write : queued) {
            write.run();
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    void queueOnDisconnect(Runnable write) {
        onDisconnect.add(write);
    }

    /** The value at the path: a Map for a node with children, a leaf value, or null. */
    synchronized Object get(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Writes the value at the path (null removes it); ancestors are copied, never changed. */
    synchronized void set(List<String> path, Object value) {
        Object normalized = normalize(value);
        root = (Map<String, Object>) write(root, path, 0, normalized);
        if (root == null) {
            root = new HashMap<>();
        }
        for (Query.Registration registration : new ArrayList<>(registrations)) {
            registration.changed();
        }
    }

    private static Object write(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) {
            return value;
        }
        Map<String, Object> copy = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object child = write(copy.get(path.get(depth)), path, depth + 1, value);
        if (child == null) {
            copy.remove(path.get(depth));
        } else {
            copy.put(path.get(depth), child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /** Maps and lists become nodes (a list's children are keyed 0, 1, ...), numbers Long or Double. */
    private static Object normalize(Object value) {
        if (value == null || value == org.json.JSONObject.NULL) {
            return null;
        } else if (value instanceof Map) {
            Map<String, Object> node = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    node.put(entry.getKey().toString(), child);
                }
            }
            return node.isEmpty() ? null : node;
        } else if (value instanceof List) {
            Map<String, Object> node = new HashMap<>();
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                node.put(String.valueOf(i), list.get(i));
            }
            return normalize(node);
        } else if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) && Math.abs(number) < 9e15 ? (Object) (long) number : (Object) number;
        } else if (value instanceof String || value instanceof Boolean) {
            return value;
        }
        throw new DatabaseException("Failed to convert a value of type " + value.getClass().getName());
    }

    void register(Query.Registration registration) {
        registrations.add(registration);
    }

    void unregister(List<String> path, Object listener) {
        registrations.removeIf(registration -> registration.isFor(path, listener));
    }
}
