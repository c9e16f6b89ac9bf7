// Stand-in for Firebase Realtime Database's DatabaseException (Google's servers can't be had here).
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }
}
