// Stand-in for Firebase Auth's GoogleAuthProvider (a sign-in service that can't be had here).
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        throw new UnsupportedOperationException("Firebase Auth stand-in: not available");
    }
}
