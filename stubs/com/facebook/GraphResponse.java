// Stand-in for the Facebook login SDK's GraphResponse (a sign-in service that can't be had here).
package com.facebook;

public abstract class GraphResponse {
    public abstract String getRawResponse();
}
