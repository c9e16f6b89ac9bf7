package com.runner;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the "Sair da aplicação" action of the keep-running notification.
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
        }
    }
}
