// Stand-in for Firebase Realtime Database's DatabaseReference (Google's servers can't be had here).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastPush;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    public DatabaseReference child(String path) {
        List<String> childPath = new ArrayList<>(this.path);
        // Keys go unchecked here; Firebase throws a DatabaseException for keys containing '.',
        // '#', '$', '[' or ']'.
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                childPath.add(part);
            }
        }
        return new DatabaseReference(database, childPath);
    }

    /** A new child whose key sorts after every key pushed before it: the time, then a counter. */
    public DatabaseReference push() {
        long stamp;
        synchronized (DatabaseReference.class) {
            // Keys carry no random part here, unlike Firebase push ids.
            stamp = Math.max(System.currentTimeMillis() * 4096, lastPush + 1);
            lastPush = stamp;
        }
        char[] key = new char[20];
        for (int i = 19; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (stamp % 64));
            stamp /= 64;
        }
        return child(new String(key));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        database.set(path, value);
        TaskCompletionSource<Void> written = new TaskCompletionSource<>();
        FirebaseDatabase.post(() -> written.setResult(null));
        return written.getTask();
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(this);
    }
}
