/*
 * Removes the app's notification when its task is swiped away, then stops the service. onBind
 * returns null, so it is meant to be started, not bound.
 */
package com.runner;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CloseNotification extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancels only the notification with id Utils.NOTIFICATION_ID.
        notificationManager.cancel(Utils.NOTIFICATION_ID);
        stopSelf();
    }
}
