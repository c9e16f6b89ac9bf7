// Stand-in for Firebase Auth's PhoneAuthCredential (a sign-in service that can't be had here).
package com.google.firebase.auth;

public abstract class PhoneAuthCredential extends AuthCredential {
}
