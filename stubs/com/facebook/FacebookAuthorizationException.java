// Stand-in for the Facebook login SDK's FacebookAuthorizationException (a sign-in service that can't be had here).
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
