// Stand-in for Firebase Realtime Database's FirebaseDatabase (Google's servers can't be had here).
// Not written yet: the realtime database issue gives it its in-memory tree.
package com.google.firebase.database;

public abstract class FirebaseDatabase {
    public static FirebaseDatabase getInstance() {
        throw new UnsupportedOperationException("Realtime database stand-in: not available");
    }

    public abstract DatabaseReference getReference();

    public abstract DatabaseReference getReference(String path);
}
