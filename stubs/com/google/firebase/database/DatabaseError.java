// Stand-in for Firebase Realtime Database's DatabaseError (Google's servers can't be had here).
package com.google.firebase.database;

public abstract class DatabaseError {
    public abstract String getMessage();
}
