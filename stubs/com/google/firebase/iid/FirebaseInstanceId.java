// Stand-in for Firebase Instance ID (Google's servers can't be had here): it makes one token for
// this install and keeps it in the app's preferences until the instance id is deleted.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    public static FirebaseInstanceId getInstance(Context context) {
        return new FirebaseInstanceId(context.getApplicationContext());
    }

    public String getToken() {
        SharedPreferences prefs = context.getSharedPreferences("FirebaseInstanceIdStandIn", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }

    public void deleteInstanceId() throws IOException {
        context.getSharedPreferences("FirebaseInstanceIdStandIn", Context.MODE_PRIVATE).edit().remove("token").commit();
    }
}
