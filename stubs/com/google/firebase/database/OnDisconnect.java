// Stand-in for Firebase Realtime Database's OnDisconnect (Google's servers can't be had here).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

public abstract class OnDisconnect {
    public abstract Task<Void> setValue(Object value);
}
