// Stand-in for Google Play services' LocationServices (a client of the Google Play services app, a
// host that can't run here). It answers from Android's own LocationManager: the last location is
// the newest last-known fix of the providers, updates come from the GPS provider (network for a
// lower priority) to the given PendingIntent until they are removed, and the settings are satisfied
// when the GPS provider is on; when it is off the resolution opens the phone's location settings.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");

    public interface FusedLocationProviderApi {
        Location getLastLocation(GoogleApiClient client);

        void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent);

        void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent);
    }

    public interface SettingsApi {
        PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request);
    }

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = manager(client);
            Location newest = null;
            for (String provider : manager.getAllProviders()) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
                    newest = fix;
                }
            }
            return newest;
        }

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent callbackIntent) {
            String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            manager(client).requestLocationUpdates(provider, request.interval, 0, callbackIntent);
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            manager(client).removeUpdates(callbackIntent);
        }
    };

    public static final SettingsApi SettingsApi = (client, request) -> new PendingResult<LocationSettingsResult>() {
        @Override
        public void setResultCallback(ResultCallback<? super LocationSettingsResult> callback) {
            Context context = client.getContext();
            boolean gps = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
            Status status = gps ? new Status(CommonStatusCodes.SUCCESS) : new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location settings are off",
                    PendingIntent.getActivity(context, 0, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE));
            LocationSettingsResult result = new LocationSettingsResult(status, new LocationSettingsStates(gps));
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
        }
    };

    private static LocationManager manager(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
