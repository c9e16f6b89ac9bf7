package com.google.android.fcm;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.runner.app;

/**
 * Keeps the push token where PushPlugin reads it: "IdToken" in the "TokenFirebase" preferences.
 */
public class FCMFirebaseHandler {

    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance(app.contexto).getToken();
        app.contexto.getSharedPreferences("TokenFirebase", Context.MODE_PRIVATE)
                .edit()
                .putString("IdToken", token)
                .commit();
    }
}
