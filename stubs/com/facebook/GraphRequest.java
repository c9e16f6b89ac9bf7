// Stand-in for the Facebook login SDK's GraphRequest (a sign-in service that can't be had here):
// the "me" request answers the signed-in account's fields that the "fields" parameter asks for.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        JSONObject me = null;
        // Answered locally from the token's stored account, not by the network call the SDK makes;
        // a token other than the current one gives a null object and a null raw response.
        if (accessToken != null && accessToken == AccessToken.getCurrentAccessToken()) {
            me = new JSONObject();
            try {
                for (String field : parameters.getString("fields", "id,name").split(",")) {
                    if (accessToken.account.has(field.trim())) {
                        me.put(field.trim(), accessToken.account.get(field.trim()));
                    }
                }
            } catch (JSONException e) {
                me = null;
            }
        }
        JSONObject answer = me;
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(answer, new GraphResponse(answer == null ? null : answer.toString())));
    }
}
