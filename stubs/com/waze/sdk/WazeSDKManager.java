// Stand-in for the Waze SDK (it talks to the Waze app, a host that can't run here). It finds the
// Waze app (package com.waze) through the package manager and hands it the requests as the Waze
// app's own deep links (waze://?ll=...&navigate=yes, waze://?q=...); stopping the navigation is a
// broadcast to that package. The connection's state reaches the app's Messenger as a
// Waze_Message_CONNECTION_STATUS message; no route, ETA or instruction is ever made up.
package com.waze.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class WazeSDKManager {
    private static final String WAZE = "com.waze";
    private static final WazeSDKManager INSTANCE = new WazeSDKManager();
    private Context context;
    private Messenger messenger;

    public enum Waze_Message {
        Waze_Message_ROUTE,
        Waze_Message_ETA,
        Waze_Message_DISTANCE,
        Waze_Message_INSTRUCTION,
        Waze_Message_INSTRUCTION_EXIT,
        Waze_Message_CONNECTION_STATUS,
        Waze_Message_DIRECTION_SIDE
    }

    public static WazeSDKManager getInstance() {
        return INSTANCE;
    }

    public boolean initSDK(Context context, Messenger messenger, PendingIntent intent, int width, int height, String text) {
        if (getWazebuildnumber(context).isEmpty()) {
            return false;
        }
        this.context = context;
        this.messenger = messenger;
        connectionStatus(true);
        return true;
    }

    public void driveRequest(double longitude, double latitude) {
        open("waze://?ll=" + latitude + "," + longitude + "&navigate=yes");
    }

    public void searchRequest(String text) {
        open("waze://?q=" + Uri.encode(text));
    }

    public void searchRequestWithNavigation(String text, double longitude, double latitude) {
        open("waze://?q=" + Uri.encode(text) + "&ll=" + latitude + "," + longitude + "&navigate=yes");
    }

    public void stopNavigationRequest() {
        if (connected()) {
            context.sendBroadcast(new Intent("com.waze.sdk.STOP_NAVIGATION").setPackage(WAZE));
        }
    }

    public void openWaze() {
        if (connected()) {
            context.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(WAZE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** The installed Waze app's version, or "" when there is none. */
    public String getWazebuildnumber(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(WAZE, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public void terminateSDK() {
        messenger = null;
    }

    private void open(String link) {
        if (connected()) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(WAZE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** Connected while the SDK was started and the Waze app is still there; its loss is reported. */
    private boolean connected() {
        if (messenger != null && getWazebuildnumber(context).isEmpty()) {
            connectionStatus(false);
            messenger = null;
        }
        return messenger != null;
    }

    private void connectionStatus(boolean connected) {
        Message message = Message.obtain(null, Waze_Message.Waze_Message_CONNECTION_STATUS.ordinal());
        Bundle data = new Bundle();
        data.putString("STATUS", String.valueOf(connected));
        message.setData(data);
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            messenger = null;
        }
    }
}
