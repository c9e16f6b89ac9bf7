// Stand-in for Google Sign-In (a sign-in service that can't be had here). The sign-in intent is
// the account picker, which the phone answers (the start's @result 9001) with the chosen
// account's "email" and "displayName", or cancels; the account then gets an id token, a JWT whose
// claims name it.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

public final class GoogleSignIn {
    /** Google Sign-In's status code for a sign-in the user cancelled. */
    private static final int SIGN_IN_CANCELLED = 12501;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra("email");
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        JSONObject claims = new JSONObject();
        try {
            claims.put("iss", "accounts.google.com").put("email", email).put("name", data.getStringExtra("displayName"));
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        String idToken = Base64.encodeToString("{\"alg\":\"none\"}".getBytes(), flags) + "."
                + Base64.encodeToString(claims.toString().getBytes(), flags) + ".";
        return Tasks.forResult(new GoogleSignInAccount(idToken));
    }
}
