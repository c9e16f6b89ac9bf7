// Stand-in for Firebase Realtime Database's DataSnapshot (Google's servers can't be had here).
package com.google.firebase.database;

public abstract class DataSnapshot {
    public abstract String getKey();

    public abstract Object getValue();
}
