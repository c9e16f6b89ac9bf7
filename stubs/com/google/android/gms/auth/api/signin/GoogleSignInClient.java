// Stand-in for Google Sign-In's GoogleSignInClient (a sign-in service that can't be had here): its
// intent opens the account picker.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra("serverClientId", options.idTokenClientId).putExtra("requestEmail", options.email);
    }
}
