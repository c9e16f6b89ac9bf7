/*
 * Handles messages that the Waze SDK posts through a Messenger, choosing the case by treating
 * msg.what as an index into the SDK's message enum and reading string fields from the message
 * bundle. Most cases only read or log values. A connection status that isn't "true" brings app
 * back to the front and terminates the SDK. The activity is held through a WeakReference, so this
 * handler does not keep it alive.
 */
package com.runner;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.waze.sdk.WazeSDKManager;

import java.lang.ref.WeakReference;

public class WazeMessageHandler extends Handler {
    private final WeakReference<app> mActivity;

    public WazeMessageHandler(app activity) {
        mActivity = new WeakReference<app>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.what indexes values(), so it must match the enum ordinal; an out-of-range value
        // throws ArrayIndexOutOfBoundsException.
        switch (WazeSDKManager.Waze_Message.values()[msg.what])
        {
            case Waze_Message_ROUTE:
                String strGEOJSON = msg.getData().getString("GeoJson");
                break;
            case Waze_Message_ETA:
                String strEtaMin = msg.getData().getString("ETA_MINUTES");
                break;
            case Waze_Message_DISTANCE:
                String strDistanceMeters = msg.getData().getString("DISTANCE_METERS");
                String strDistanceDisplay = msg.getData().getString("DISTANCE_DISPLAY");
                Log.e("Transportation","Distance MSG: "+strDistanceMeters+" Meters");
                Log.e("Transportation","Distance MSG DISPLAY: "+strDistanceDisplay);
                break;
            case Waze_Message_INSTRUCTION:
                String strInstructionValue = msg.getData().getString("INSTRUCTION");
                // Integer.valueOf throws NumberFormatException when the field is missing or isn't
                // an integer, and handling ends with that exception.
                int InstructionValue =Integer.valueOf(strInstructionValue).intValue();
                Log.e("Instruction", "Instruction: "+ strInstructionValue);
                break;
            case Waze_Message_INSTRUCTION_EXIT:
                String strInstructionExitValue = msg.getData().getString("INSTRUCTION_EXIT");
                int InstructionExitValue =Integer.valueOf(strInstructionExitValue).intValue();
                Log.e("Transportation","INSTRUCTION EXIT MSG: "+strInstructionExitValue);
                break;
            case Waze_Message_CONNECTION_STATUS:
                // Boolean.valueOf is true only for "true" in any case, so a missing STATUS counts
                // as disconnected.
                boolean blnConnectionStatus = Boolean.valueOf(msg.getData().getString("STATUS"));
                if(!blnConnectionStatus){
                    Intent launchIntent = new Intent(app.contexto, app.class);
                    // REORDER_TO_FRONT brings an existing app instance forward instead of stacking
                    // a new one.
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    ContextCompat.startActivity(app.contexto, launchIntent, null);
                    WazeSDKManager.getInstance().terminateSDK();
                }
                break;
            case Waze_Message_DIRECTION_SIDE:
                boolean blnLeftLane = Boolean.valueOf(msg.getData().getString("LEFT_LANE"));
                Log.e("Transportation","Left Lane: "+ blnLeftLane);
                break;
        }

    }
}
