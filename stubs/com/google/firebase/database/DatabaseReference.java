// Stand-in for Firebase Realtime Database's DatabaseReference (Google's servers can't be had here).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

public abstract class DatabaseReference extends Query {
    public abstract DatabaseReference child(String path);

    public abstract DatabaseReference push();

    public abstract String getKey();

    public abstract Task<Void> setValue(Object value);

    public abstract OnDisconnect onDisconnect();
}
