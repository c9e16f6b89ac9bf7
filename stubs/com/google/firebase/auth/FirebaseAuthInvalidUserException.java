// Stand-in for Firebase Auth's FirebaseAuthInvalidUserException (a sign-in service that can't be had here).
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {
    public FirebaseAuthInvalidUserException(String errorCode, String message) {
        super(errorCode, message);
    }
}
