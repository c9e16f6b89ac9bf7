/*
 * Maps action names onto the Waze SDK singleton, reading arguments by position. startSDK
 * initializes the SDK with a Messenger wrapping a WazeMessageHandler and a PendingIntent back to
 * app, waits, and then either returns a JSON error or requests a drive. Other actions forward to
 * the singleton and return "", except getWazebuildnumber, which returns the SDK's result.
 */
package com.runner;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Messenger;

import com.waze.sdk.WazeSDKManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WazeUtils extends app
{
    /**
     * Set by startSDK, which is the only path that reads it.
     */
    private boolean initiateSDK;

    public String execute(String action, JSONArray args) throws JSONException
    {

        if (action.equals("startSDK"))
        {
            Intent intent = new Intent(contexto, app.class);
            // The cast needs contexto to be an app instance, since the handler holds it as one.
            Messenger smessage = new Messenger(new WazeMessageHandler((app) contexto));
            PendingIntent pintent = PendingIntent.getActivity(contexto, WazeCodeReturn, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            initiateSDK = WazeSDKManager.getInstance().initSDK(contexto, smessage, pintent, -1, -1, args.get(0).toString());

            try
            {
                // Blocks the calling thread for two seconds before initiateSDK is checked.
                Thread.sleep(2000); //1000 milliseconds is one second.
            }
            catch(InterruptedException ex)
            {
                ex.printStackTrace();
            }

            if (!initiateSDK)
            {
                JSONObject retorno= new JSONObject();
                retorno.put("mensagem","Não foi possível inicializar o Waze");
                return retorno.toString();
            }
            else
            {
                // Index 2 is passed first and index 1 second, in the same order used by
                // driveRequest and searchRequestWithNavigation below.
                WazeSDKManager.getInstance().driveRequest(args.getDouble(2), args.getDouble(1));
            }
        }
        else if (action.equals("terminateSDK"))
        {
            WazeSDKManager.getInstance().terminateSDK();
        }
        else if (action.equals("openWaze"))
        {
            WazeSDKManager.getInstance().openWaze();
        }
        else if (action.equals("getWazebuildnumber"))
        {
            return WazeSDKManager.getInstance().getWazebuildnumber(contexto);
        }
        else if (action.equals("stopNavigationRequest"))
        {
            WazeSDKManager.getInstance().stopNavigationRequest();
        }
        else if (action.equals("searchRequestWithNavigation"))
        {
            // Index 0 is the search text, sent with the same two coordinates that driveRequest
            // uses.
            WazeSDKManager.getInstance().searchRequestWithNavigation(args.get(0).toString(), args.getDouble(2), args.getDouble(1) );
        }
        else if (action.equals("searchRequest"))
        {
            WazeSDKManager.getInstance().searchRequest(args.get(0).toString());
        }
        else if (action.equals("driveRequest"))
        {
            WazeSDKManager.getInstance().driveRequest(args.getDouble(2), args.getDouble(1));
        }

        return "";
    }
}
