// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException (a sign-in service that can't be had here).
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {
    public FirebaseAuthInvalidCredentialsException(String errorCode, String message) {
        super(errorCode, message);
    }
}
