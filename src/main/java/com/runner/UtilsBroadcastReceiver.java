package com.runner;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

/**
 * Receives the "Sair da aplicação" action of the keep-running notification, and the location
 * updates sent to app.getPendingIntent().
 */
public class UtilsBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((context.getPackageName() + ".CLOSE_NOTIFICATION").equals(intent.getAction())) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(Utils.NOTIFICATION_ID);
            if (app.contexto instanceof Activity) {
                ((Activity) app.contexto).finish();
            }
            android.os.Process.killProcess(android.os.Process.myPid());
        } else if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED) && app.bridge != null) {
            // A location update sent to app.getPendingIntent() goes to the monitoring rule.
            app.bridge.lUtils.onLocationChanged((Location) intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED));
        }
    }
}
