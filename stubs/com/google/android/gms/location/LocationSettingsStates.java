// Stand-in for Google Play services' LocationSettingsStates (a client of the Google Play services
// app, a host that can't run here).
package com.google.android.gms.location;

public final class LocationSettingsStates {
    private final boolean gpsUsable;

    public LocationSettingsStates(boolean gpsUsable) {
        this.gpsUsable = gpsUsable;
    }
}
