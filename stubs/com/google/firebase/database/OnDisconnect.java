// Stand-in for Firebase Realtime Database's OnDisconnect (Google's servers can't be had here): the
// write waits for FirebaseDatabase.goOffline().
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class OnDisconnect {
    private final DatabaseReference reference;

    OnDisconnect(DatabaseReference reference) {
        this.reference = reference;
    }

    public Task<Void> setValue(Object value) {
        reference.database.queueOnDisconnect(() -> reference.database.set(reference.path, value));
        TaskCompletionSource<Void> queued = new TaskCompletionSource<>();
        FirebaseDatabase.post(() -> queued.setResult(null));
        return queued.getTask();
    }
}
