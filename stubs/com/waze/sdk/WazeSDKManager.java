// Stand-in for the Waze SDK (it talks to the Waze app, a host that can't run here).
// Not written yet: the Waze issue gives it its behaviour; until then Waze is never found.
package com.waze.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Messenger;

public class WazeSDKManager {
    private static final WazeSDKManager INSTANCE = new WazeSDKManager();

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
        return false;
    }

    public void driveRequest(double longitude, double latitude) {
    }

    public void searchRequest(String text) {
    }

    public void searchRequestWithNavigation(String text, double longitude, double latitude) {
    }

    public void stopNavigationRequest() {
    }

    public void openWaze() {
    }

    public String getWazebuildnumber(Context context) {
        return "";
    }

    public void terminateSDK() {
    }
}
