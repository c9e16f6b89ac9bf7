// Stand-in for Firebase Auth's PhoneAuthProvider (a sign-in service that can't be had here).
package com.google.firebase.auth;

import android.app.Activity;

import com.google.firebase.FirebaseException;

import java.util.concurrent.TimeUnit;

public abstract class PhoneAuthProvider {
    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    public static PhoneAuthProvider getInstance(FirebaseAuth auth) {
        throw new UnsupportedOperationException("Firebase Auth stand-in: not available");
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        throw new UnsupportedOperationException("Firebase Auth stand-in: not available");
    }

    public abstract void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                           OnVerificationStateChangedCallbacks callbacks);
}
