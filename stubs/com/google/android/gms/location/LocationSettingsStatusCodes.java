// Stand-in for Google Play services' LocationSettingsStatusCodes (a client of the Google Play
// services app, a host that can't run here).
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes extends CommonStatusCodes {
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;
}
