// Stand-in for the Facebook login SDK's LoginResult (a sign-in service that can't be had here).
package com.facebook.login;

import com.facebook.AccessToken;

public abstract class LoginResult {
    public abstract AccessToken getAccessToken();
}
