// Stand-in for the Facebook login SDK's Profile (a sign-in service that can't be had here).
package com.facebook;

import android.net.Uri;

public abstract class Profile {
    private static Profile current;

    public static Profile getCurrentProfile() {
        return current;
    }

    public abstract Uri getProfilePictureUri(int width, int height);
}
