// Stand-in for Firebase Realtime Database's DatabaseError (Google's servers can't be had here); the
// in-memory tree has no rules, so no operation fails with one.
package com.google.firebase.database;

public abstract class DatabaseError {
    public abstract String getMessage();
}
