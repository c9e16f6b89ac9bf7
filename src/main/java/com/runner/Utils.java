/*
 * Dispatches named actions, each with its arguments in a JSONArray, to device helpers: Bluetooth
 * text printing over an RFCOMM socket, SharedPreferences storage, audio playback, dialogs,
 * notifications, browser launches and app or device info. execute matches the action string and
 * reads arguments by position. Most actions return "", and only getallpreferences, isInBackground,
 * getAppVersion, getPackageName and getDeviceInfo return data. The Bluetooth socket is instance
 * state shared by connectBT, sendTextBt and disconnectBt, so text can be written only after a
 * connect has succeeded. createNotification stores a rule and its parameters in the
 * "notificationRule" preferences file, and returnNotificationRule later reads them, dispatches the
 * rule and clears the file.
 */
package com.runner;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils extends app
{
    /**
     * Kept across calls so connectBT can reuse a live connection; it is null before the first
     * connect and again after disconnectBt closes it successfully.
     */
    private BluetoothSocket btSocket=null;
    /**
     * Resolved once when the class loads and shared by all instances; connectBT searches its
     * bonded devices.
     */
    private static final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Id under which createNotificationforBackground posts its notification.
     */
    static final int NOTIFICATION_ID = 123456;
    /**
     * The literal text is the stored preference key, so changing it would orphan values already
     * saved under the old key.
     */
    static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting_locaction_updates";
    public static final int REQ_CODE_SPEECH_INPUT = 1001;


    /**
     * Matching uses case-sensitive equals against fixed names, and an unknown action falls through
     * to return "". A missing argument index makes args.get throw JSONException, and the Bluetooth
     * actions pass IOException up to the caller.
     */
    public String execute(String action, JSONArray args) throws JSONException, IOException
    {
        if(action.equals("printTextBT"))
        {
            // Index 0 is the exact paired device name and index 1 the text to send.
            printTextBT(args.get(0).toString(), args.get(1).toString());
        }
        else if (action.equals("connectBT"))
        {
            connectBT(args.get(0).toString());
        }
        else if (action.equals("disconnectBt"))
        {
            disconnectBt();
        }
        else if (action.equals("createsharedpreferences"))
        {
            // Index 0 names the preferences file and index 1 is the value stored in it.
            createsharedpreferences(args.get(0).toString(), args.get(1).toString());
        }
        else if (action.equals("startPlaying"))
        {
            startPlaying(args.get(0).toString());
        }
        else if (action.equals("getallpreferences"))
        {
            return getallpreferences(args.get(0).toString());
        }
        else if (action.equals("clearpreferences"))
        {
            clearpreferences(args.get(0).toString());
        }
        else if (action.equals("systemExit"))
        {
            systemExit();
        }
        else if (action.equals("showAlert"))
        {
            alertshow(args.get(0).toString(), args.get(1).toString());
        }
        else if (action.equals("isInBackground"))
        {
            return isInBackground();
        }
        else if (action.equals("createNotification"))
        {
            createNotification(args);
        }
        else if (action.equals("returnNotification"))
        {
            returnNotificationRule();
        }
        else if (action.equals("openUrl"))
        {
            openUrl(args.get(0).toString());
        }
        else if (action.equals("OpenUrlOnNewTab"))
        {
            openUrlOnNewTab(args.get(0).toString());
        }
        else if (action.equals("SetHardwareAccelerated"))
        {
            // The cast needs index 0 to be a JSON boolean; a string such as "true" throws
            // ClassCastException.
            SetHardwareAccelerated((Boolean) args.get(0));
        }
        else if (action.equals("getAppVersion"))
        {
            return getAppVersion();
        }
        else if (action.equals("getPackageName"))
        {
            return getPackageName();
        }
        else if (action.equals("appBringToFront"))
        {
            appBringToFront();
        }
        else if(action.equals("getDeviceInfo"))
        {
            try
            {
                // Builds one flat object with six fields, where battery is an int such as 87 and
                // the rest are strings. A JSONException from put yields "" instead of partial
                // JSON.
                JSONObject retorno = new JSONObject();
                retorno.put("App Version", getAppVersion());
                retorno.put("Battery Level", getBatteryPercentage());
                retorno.put("Device Manufacturer", Build.MANUFACTURER);
                retorno.put("Device Model", Build.MODEL);
                retorno.put("OS Type", "Android");
                retorno.put("OS Version", Build.VERSION.RELEASE);

                return retorno.toString();
            }
            catch (JSONException erro)
            {
                erro.printStackTrace();
                return "";
            }
        }
        else if(action.equals("enableDebugMode"))
        {
            enableDebugMode((Boolean) args.get(0));
        }
        else if (action.equals("confirmshow"))
        {
            // Indices 0 to 5 are type, title, message, rule, answer array and form; toString turns
            // JSON numbers into text.
            String Tipo = args.get(0).toString();
            String Caption = args.get(1).toString();
            String Mensagem = args.get(2).toString();
            String Rule = args.get(3).toString();
            String Retorno = args.get(4).toString();
            String Form = args.get(5).toString();
            // Index 4 is either JSON null, whose text is "null" and which gets a one-slot array for
            // the answer, or an array that is copied into the String[] handed to the dialog.
            if (Retorno.equals("null"))
            {
                confirmshow(Tipo, Caption, Mensagem, Rule, new String[1], Form);
            }
            else
            {
                // When index 4 isn't JSON null, the cast needs it to be a JSONArray.
                JSONArray jsonArray = (JSONArray) args.get(4);
                String[] retornos = new String[jsonArray.length()];
                for(int i=0; i<jsonArray.length(); i++)
                {
                    retornos[i] = jsonArray.getString(i);
                }
                confirmshow(Tipo, Caption, Mensagem, Rule, retornos, Form);
            }
        }

        return "";
    }

    public void appBringToFront() {
        // CLEAR_TOP removes any activities above an existing app instance in the task, so app ends
        // up on top.
        Intent intent = new Intent(contexto, app.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        contexto.startActivity(intent);
    }

    /**
     * Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
     * intent without subscribing. The result is level over scale, truncated: level 45 and scale 50
     * give 0.9, which returns 90.
     */
    public static int getBatteryPercentage() {
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = contexto.registerReceiver(null, iFilter);
        int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
        float batteryPct = level / (float)scale;
        return (int)(batteryPct * 100);
    }

    /**
     * Connects only when needed and then writes; a failed connect throws before any byte is sent.
     */
    public void printTextBT(String BTName, String Texto) throws IOException
    {
        connectBT(BTName);
        sendTextBt(Texto);
    }

    /**
     * Does nothing while the socket is connected, even if BTName names another device. Otherwise
     * it takes the first bonded device whose name equals BTName exactly and opens an RFCOMM socket
     * to that device's first advertised service UUID.
     */
    public void connectBT(String BTName) throws IOException
    {
        if(btSocket ==null || !btSocket.isConnected())
        {
            BluetoothDevice btDevice=null;
            Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
            for(BluetoothDevice bt : pairedDevices)
            {
                if (BTName.equals(bt.getName()))
                {
                    btDevice = bt;
                    break;
                }
            }
            // An unknown name, or a device that reports no UUIDs, ends here and leaves btSocket as
            // it was.
            if (btDevice == null || btDevice.getUuids() == null)
            {
                throw new IOException("Dispositivo Bluetooth não encontrado: " + BTName);
            }
            try
            {
                btSocket = btDevice.createRfcommSocketToServiceRecord(btDevice.getUuids()[0].getUuid());
                // connect() blocks the calling thread until the connection succeeds or fails.
                btSocket.connect();
            }
            catch (IOException e)
            {
                // The socket that failed to connect is closed, and the failure reaches the caller.
                e.printStackTrace();
                disconnectBt();
                throw e;
            }
        }
    }

    /**
     * Needs btSocket to have been set by connectBT. The stream is left open, so later calls write
     * to the same connection. getBytes uses the platform default charset, so non-ASCII text
     * becomes multi-byte sequences.
     */
    public void sendTextBt(String msg) throws IOException
    {
        OutputStream outputStream = null;
        try
        {
            outputStream = btSocket.getOutputStream();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        }
        byte[] printformat = (msg).getBytes();
        try
        {
            outputStream.write(printformat);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Once a close succeeds, btSocket is null and a second call does nothing. If close throws, the
     * field keeps the old socket and the error is only logged.
     */
    public void disconnectBt()
    {
        if (btSocket!=null)
        {
            try
            {
                btSocket.close();
                btSocket=null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores valor in the preferences file named Rule, under a key made from the current time as
     * HHmmss; for example, 14:05:09 gives "140509". Two calls in the same second, or at the same
     * clock time on another day, share a key, so the later value replaces the earlier one. commit
     * writes synchronously.
     */
    public void createsharedpreferences(String Rule, String valor)
    {
        SharedPreferences.Editor editor = contexto.getSharedPreferences(Rule, Context.MODE_PRIVATE).edit();
        String format = new SimpleDateFormat("HHmmss").format(new Date());
        editor.putString(format, valor);
        editor.commit();
    }

    /**
     * Returns every value in the file named Rule, joined by "@@@". An empty file returns "".
     */
    public String getallpreferences(String Rule)
    {
        SharedPreferences prefs = contexto.getSharedPreferences(Rule, Context.MODE_PRIVATE);
        Map<String,?> keys = prefs.getAll();
        String Strretorno = "";
        if(keys.size()== 0)
        {
            Strretorno = "";
        }
        else
        {
            for(Map.Entry<String,?> entry : keys.entrySet())
            {
                // Each value is prepended with "@@@". Values a and then b in iteration order build
                // "b@@@a@@@", and the substring drops the last three characters to give "b@@@a",
                // so output order follows the map's iteration.
                Strretorno = entry.getValue().toString()+"@@@"+Strretorno;
            }
            Strretorno=Strretorno.substring(0,Strretorno.length()-3);
        }
        return Strretorno;
    }

    public void clearpreferences(String Rule)
    {
        SharedPreferences prefs = contexto.getSharedPreferences(Rule, Context.MODE_PRIVATE);
        // Removes every key in the named file; commit runs synchronously.
        prefs.edit().clear().commit();
    }

    /**
     * Each call creates its own MediaPlayer, so overlapping calls play at the same time. prepare()
     * blocks until the path or URL in Arq is ready. The player is released when playback completes
     * or when setup throws IOException.
     */
    public void startPlaying(String Arq)
    {
        MediaPlayer player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                stopPlaying(mp);
            }
        });
        try
        {
            player.setDataSource(Arq);
            player.prepare();
            player.start();
        }
        catch (IOException e)
        {
            Log.e("LOG_TAG", "prepare() failed");
            stopPlaying(player);
        }
    }

    private void stopPlaying(MediaPlayer mp)
    {
        mp.release();
    }

    public void systemExit()
    {
        // Ends the app's own process at once.
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

    private String isInBackground()
    {
        // Returns the inherited status flag as the text "true" or "false".
        return String.valueOf(status);
    }

    public void alertshow(String Titulo,String Mensagem)
    {
        // A single OK button only dismisses the dialog; nothing is reported back to the caller.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(contexto);
        alertDialogBuilder.setTitle(Titulo);
        alertDialogBuilder.setMessage(Mensagem);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.create().show();
    }

    public void createNotification(JSONArray args) throws JSONException
    {
        // Reads index 0 as rule or JSON null, 1 as params array or null, 2 as title, 3 as text, 4
        // as auto-cancel, 5 as ongoing and 6 as notification id.
        NotificationManager mNotificationManager = (NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel mChannel = null;

        // On API 26 and later, a low-importance channel with no sound or vibration is registered
        // on every call before the notification is built.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            String id = "MakerMobileChannel";
            CharSequence name = contexto.getPackageName();
            int importance = NotificationManager.IMPORTANCE_LOW;
            mChannel = new NotificationChannel(id, name, importance);

            mChannel.setSound(null,null);
            mChannel.setVibrationPattern(null);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        try
        {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(contexto)
                    .setSmallIcon(getResource("drawable","ic_stat_info_outline"))
                    .setContentTitle(args.getString(2))
                    .setContentText(args.getString(3))
                    .setAutoCancel(args.getBoolean(4))
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setOngoing(args.getBoolean(5));



            // Tapping the notification reopens app with a boolean extra that marks the launch as
            // coming from a notification.
            Intent resultIntent = new Intent(contexto, app.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            resultIntent.putExtra("MakerMobileNotification",true);

            if (Build.VERSION.SDK_INT >= 26)
            {
                mBuilder.setChannelId(mChannel.getId());
            }

            PendingIntent resultPendingIntent = PendingIntent.getActivity
                    (
                            contexto,
                            0,
                            resultIntent,
                            0
                    );
            mBuilder.setContentIntent(resultPendingIntent);

            SharedPreferences prefs = contexto.getSharedPreferences("notificationRule", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // JSON null reads as the text "null" and is stored as null, so no word "null" is
            // written as a rule.
            String strNotRule = args.getString(0).equals("null")? null : args.getString(0);
            editor.putString("notificationRule", strNotRule);
            editor.commit();

            SharedPreferences.Editor setParam = prefs.edit();
            ArrayList<String> arrayParam = new ArrayList<String>();
            // Each parameter is stored as text in a string set, so duplicates collapse to one and
            // the original order is not kept.
            JSONArray notParam          = args.get(1).toString().equals("null")? null : args.getJSONArray(1);
            if( notParam != null )
            {
                for( int i =0;i < notParam.length(); i++ )
                {
                    arrayParam.add( notParam.get(i).toString() );
                }
            }


            setParam.putStringSet("notificationParams",new HashSet<String>(arrayParam));
            setParam.commit();

            // When the inherited status flag is false, the inherited Extra map gets the same key
            // as the intent extra.
            if(!status)
            {
                Extra.put("MakerMobileNotification", true);
            }

            // Posting again with the same id from index 6 replaces that notification.
            mNotificationManager.notify(args.getInt(6), mBuilder.build());
        }
        catch (Exception ex)
        {
            throw ex;
        }
    }

    /**
     * Does anything only when the notificationRule file holds an entry. If the stored rule isn't
     * the text "null", the rule and its params go with mainForm through getJSONTargetReturn to
     * aSyncReturn. The whole file is then cleared, so each stored rule is consumed once. Params
     * default to one fixed message when none were saved.
     */
    public static void returnNotificationRule() throws JSONException
    {
        SharedPreferences prefs = contexto.getSharedPreferences("notificationRule", Context.MODE_PRIVATE);

        if(prefs.getAll().size() != 0)
        {

            String NotificationRule = prefs.getString("notificationRule", "null");
            JSONArray notArray = new JSONArray();
            Set<String> notParam = prefs.getStringSet("notificationParams", new HashSet<String>(Arrays.asList("Aplicativo aberto após exibir notificação.")) );
            // Order in the JSONArray follows the set's iteration order, not the order in which the
            // params were given.
            for( int i =0;i < notParam.size(); i++ )
            {
                notArray.put( notParam.toArray()[i] );
            }

            try
            {
                if (!NotificationRule.equals("null"))
                {
                    aSyncReturn(getJSONTargetReturn(mainForm, NotificationRule, notArray));
                }
            }
            catch (JSONException ex)
            {
                throw ex;
            }

            prefs.edit().clear().commit();
        }
    }

    public void openUrlOnNewTab(String Url)
    {
        // The URL opens in a support-library Custom Tab, which uses the default browser when no
        // Custom Tabs provider is installed.
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.launchUrl(contexto, Uri.parse(Url));
    }

    public void openUrl(String url)
    {
        // A failure, such as no app handling the URI, is logged rather than thrown.
        try
        {
            Uri webpage = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            contexto.startActivity(intent);
        }
        catch (Exception e)
        {
            Log.e("MakerMobile", e.getMessage().toString());
        }
    }


    /**
     * Builds an ongoing, silent, low-priority notification. Its action sends a broadcast to
     * UtilsBroadcastReceiver with the action "<package>.CLOSE_NOTIFICATION", and a tap reopens app
     * with the notification extra. The notification is posted here, and a separate build of the
     * same builder is returned to the caller.
     */
    public static Notification createNotificationforBackground()
    {
        Intent intentAction = new Intent(contexto,UtilsBroadcastReceiver.class);
        intentAction.setAction(contexto.getPackageName() + ".CLOSE_NOTIFICATION");
        // FLAG_UPDATE_CURRENT replaces the extras of any existing matching PendingIntent instead
        // of keeping the old ones.
        PendingIntent pIntentlogin = PendingIntent.getBroadcast(contexto,1,intentAction,PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager mNotificationManager = (NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel mChannel = null;

        // Uses the same channel id as createNotification, so both kinds of notification share one
        // silent low-importance channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String id = "MakerMobileChannel";
            CharSequence name = contexto.getPackageName();
            int importance = NotificationManager.IMPORTANCE_LOW;
            mChannel = new NotificationChannel(id, name, importance);

            mChannel.setSound(null,null);
            mChannel.setVibrationPattern(null);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(contexto)
                .setSmallIcon(getResource("drawable","ic_stat_info_outline"))
                .setContentTitle("Em execução")
                .setContentText("Toque para abrir")
                .setAutoCancel(true)
                .addAction(android.R.color.transparent, "Sair da aplicação", pIntentlogin)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSound(null)
                .setPriority(Notification.PRIORITY_LOW);

        if (Build.VERSION.SDK_INT >= 26)
        {
            mBuilder.setChannelId(mChannel.getId());
        }

        Intent resultIntent = new Intent(contexto, app.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        resultIntent.putExtra("MakerMobileNotification", true);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(contexto,0,resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        // This replaces any notification already shown under NOTIFICATION_ID.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        return mBuilder.build();
    }

    public void SetHardwareAccelerated(final boolean valor)
    {
        // Posted to the UI thread because setLayerType changes a view. True gives appView a
        // hardware layer and false a software layer.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (valor == true)
                {
                    appView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
                else
                {
                    appView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }
        });
    }

    public String getAppVersion()
    {
        try
        {
            // Any exception, including a missing package, yields "".
            return contexto.getPackageManager().getPackageInfo(contexto.getPackageName(), 0).versionName;
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    @Override
    public String getPackageName()
    {
        try
        {
            return contexto.getPackageName();
        }
        catch (Exception ex)
        {
            return "";
        }
    }

    /**
     * Shows a two-button dialog and reports the choice to executeshowalert with Rule, the answer
     * array and GUIDForm. Type "D" swaps the labels, so the positive button reads "Cancelar" and
     * the negative one reads "OK". Slot 0 of Retorno carries "1" or "0", and dismissing without a
     * button, by back key or outside tap, reports "0".
     */
    public void confirmshow(String Tipo, String Titulo,String Mensagem, final String Rule, final String[] Retorno, final String GUIDForm)
    {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(contexto);
        alertDialogBuilder.setTitle(Titulo);
        alertDialogBuilder.setMessage(Mensagem);

        String TextoBotaoYes = "OK";
        String TextoBotaoNo = "Cancelar";

        if(Tipo.equals("D"))
        {
            TextoBotaoYes = "Cancelar";
            TextoBotaoNo = "OK";
        }
        else
        {
            TextoBotaoYes = "OK";
            TextoBotaoNo = "Cancelar";
        }

        alertDialogBuilder.setPositiveButton(TextoBotaoYes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Positive always reports "1", even for type "D" where it is labelled "Cancelar".
                // Retorno must hold at least one slot, and slot 0 is overwritten with the answer.
                Retorno[0] = "1";
                executeshowalert(Rule, Retorno, GUIDForm);
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setNegativeButton(TextoBotaoNo, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Retorno[0] = "0";
                executeshowalert(Rule, Retorno, GUIDForm);
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Dismiss also runs after a button press, so this reports only when slot 0 isn't
                // the "1" or "0" literal that a button just stored.
                if (Retorno[0] != "1" && Retorno[0] != "0")
                {
                    Retorno[0] = "0";
                    executeshowalert(Rule, Retorno, GUIDForm);
                }
            }
        });
        alertDialogBuilder.create().show();
    }


    /**
     * Returns true if requesting location updates, otherwise returns false.
     *
     * @param context The {@link Context}.
     */
    static boolean requestingLocationUpdates(Context context) {
        // Reads the app-wide default preferences, so the flag is shared across the app; it is
        // false when never set.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false);
    }

    /**
     * Stores the location updates state in SharedPreferences.
     * @param requestingLocationUpdates The location updates state.
     */
    static void setRequestingLocationUpdates(Context context, boolean requestingLocationUpdates) {
        // apply makes the new value visible in memory at once but writes to disk asynchronously,
        // unlike the commit calls elsewhere in this class.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates)
                .apply();
    }
}
