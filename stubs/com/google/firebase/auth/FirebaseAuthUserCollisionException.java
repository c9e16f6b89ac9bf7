// Stand-in for Firebase Auth's FirebaseAuthUserCollisionException (a sign-in service that can't be had here).
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    public FirebaseAuthUserCollisionException(String errorCode, String message) {
        super(errorCode, message);
    }
}
