// Stand-in for Google Sign-In's GoogleSignInAccount (a sign-in service that can't be had here).
package com.google.android.gms.auth.api.signin;

public abstract class GoogleSignInAccount {
    public abstract String getIdToken();
}
