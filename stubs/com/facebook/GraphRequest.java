// Stand-in for the Facebook login SDK's GraphRequest (a sign-in service that can't be had here).
// Not written yet: the sign-in issue gives it its in-memory behaviour.
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

public abstract class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        throw new FacebookException("Facebook login stand-in: not available");
    }

    public abstract void setParameters(Bundle parameters);

    public abstract void executeAsync();
}
