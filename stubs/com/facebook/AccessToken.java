// Stand-in for the Facebook login SDK's AccessToken (a sign-in service that can't be had here).
package com.facebook;

public class AccessToken {
    private static AccessToken current;

    public static AccessToken getCurrentAccessToken() {
        return current;
    }
}
