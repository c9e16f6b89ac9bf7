/*
 * A bound service that asks for GPS updates every ten seconds, delivered to
 * app.getPendingIntent(), and records in Utils that updates are on so onDestroy can remove them
 * from that same pending intent. Without fine location permission it asks the app's activity
 * instead and returns, so requestLocationUpdates must be called again after the grant.
 */
package com.runner;

import android.Manifest;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * The GPS service (ServicoGPS): bound while the app is started, it asks for location updates that
 * reach UtilsBroadcastReceiver through app.getPendingIntent().
 */
public class LocationUpdatesService extends Service {
    /**
     * Milliseconds between updates, so 10000 is ten seconds; the minimum distance passed with it
     * is 0, so movement doesn't filter updates.
     */
    private static final long UPDATE_INTERVAL = 10000;
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        /**
         * Lets a client bound in the same process call the service directly.
         */
        LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void requestLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The permission result comes back with request code 102; app.contexto must be an
            // Activity here or the cast throws.
            ActivityCompat.requestPermissions((Activity) app.contexto, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 102);
            return;
        }
        // The flag is set before asking, so onDestroy knows there are updates to remove.
        Utils.setRequestingLocationUpdates(this, true);
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL, 0, app.getPendingIntent());
    }

    @Override
    public void onDestroy() {
        // Updates are removed only when the flag says they were requested.
        if (Utils.requestingLocationUpdates(this)) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(app.getPendingIntent());
            Utils.setRequestingLocationUpdates(this, false);
        }
        super.onDestroy();
    }
}
