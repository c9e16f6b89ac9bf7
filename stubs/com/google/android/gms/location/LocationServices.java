// Stand-in for Google Play services' LocationServices (a client of the Google Play services app, a
// host that can't run here). Not written yet: the location issue gives it its behaviour over
// Android's LocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.location.Location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = null;
    public static final SettingsApi SettingsApi = null;

    public interface FusedLocationProviderApi {
        Location getLastLocation(GoogleApiClient client);

        void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent);
    }

    public interface SettingsApi {
        PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request);
    }
}
