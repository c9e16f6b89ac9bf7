// Stand-in for Google Sign-In's GoogleSignInClient (a sign-in service that can't be had here).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public abstract class GoogleSignInClient {
    public abstract Intent getSignInIntent();
}
