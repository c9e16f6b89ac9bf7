// Stand-in for Firebase Auth's GoogleAuthProvider (a sign-in service that can't be had here): the
// Google id token is a JWT whose claims name the account.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;

import org.json.JSONObject;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential() {
            @Override
            Task<AuthResult> signIn(FirebaseAuth auth) {
                JSONObject claims = claims(idToken);
                String email = claims.optString("email");
                if (email.isEmpty()) {
                    return FirebaseAuth.answer(null, new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL", "The Google id token is not valid."));
                }
                return auth.signIn(auth.account("google.com:" + email, email, claims.optString("name", null), null));
            }
        };
    }

    /** The claims of a JWT (its middle part), or none when it is not one. */
    static JSONObject claims(String token) {
        try {
            return new JSONObject(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
