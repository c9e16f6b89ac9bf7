// Stand-in for Firebase's FirebaseTooManyRequestsException (Google's servers can't be had here).
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {
    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
