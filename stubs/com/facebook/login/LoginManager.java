// Stand-in for the Facebook login SDK's LoginManager (a sign-in service that can't be had here):
// the login is an activity for result (request 64206) that the phone answers (the start's
// @result 64206 ...) with the account's fields ("id", "name", "email", ...), an "error", or a
// cancel; the callback then hears of a success with a new token, the error, or the cancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    static final int LOGIN_REQUEST = 64206;
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK || data == null) {
                callback.onCancel();
            } else if (data.hasExtra("error")) {
                callback.onError(new FacebookAuthorizationException(data.getStringExtra("error")));
            } else {
                JSONObject account = new JSONObject();
                try {
                    for (String field : data.getExtras().keySet()) {
                        account.put(field, data.getStringExtra(field));
                    }
                } catch (JSONException e) {
                    callback.onError(new FacebookAuthorizationException(e.getMessage()));
                    return;
                }
                AccessToken token = new AccessToken(UUID.randomUUID().toString(), account);
                AccessToken.setCurrentAccessToken(token);
                Profile.setCurrentProfile(new Profile(account.optString("id")));
                callback.onSuccess(new LoginResult(token));
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent("com.facebook.login.LOGIN")
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions)), LOGIN_REQUEST);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
