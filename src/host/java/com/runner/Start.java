package com.runner;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.ParcelUuid;
import android.service.notification.StatusBarNotification;
import android.webkit.JsResult;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The start: launches com.runner.app in Robolectric, then plays the page's part and the phone's
 * part from the calls file named by -Dcalls, printing what the app does after each line.
 * A line "Service action [json args]" is the page calling Bridge.exec; a line starting with "@"
 * is the phone's part (see README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, ConfigAssets.class})
public class Start {
    /** Log tags of the host itself (Robolectric), left out of the report. */
    private static final List<String> HOST_TAGS = Arrays.asList("LifecycleMonitor", "OverlayConfig", "WindowOnBackDispatcher");
    private ActivityController<app> controller;
    private app activity;
    private int logsSeen;
    private int toastsSeen;
    private int broadcastsSeen;
    private Intent lastCapture;
    /** The app's own activity on top (FingerprintUtils, AuthUtils), while it lasts. */
    private android.app.Activity own;
    private Dialog dialogSeen;
    private Object permissionSeen;
    private boolean finishingSeen;
    private final Map<String, String> returns = new HashMap<>();
    private android.net.Uri link;
    private JsResult pageDialog;
    private String pageDialogKind;
    private Map<Integer, String> notificationsSeen = new HashMap<>();

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls", "");
        if (calls.isEmpty()) {
            System.out.println("usage: mvn -q -B -Pstart test -Dcalls=FILE");
            return;
        }
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("@config ")) {
                // @config Key=Value, before the first other line: a setting of www/config.properties
                String[] setting = line.substring(8).split("=", 2);
                ConfigAssets.settings.setProperty(setting[0].trim(), setting[1].trim());
                continue;
            }
            if (line.startsWith("@link ")) {
                // @link <uri>, before the first other line: the app is opened from that link
                link = android.net.Uri.parse(line.substring(6).trim());
                continue;
            }
            if (controller == null) {
                controller = launch(link);
                activity = controller.get();
                report();
            }
            System.out.println("> " + line);
            for (Map.Entry<String, String> kept : returns.entrySet()) {
                line = line.replace("$" + kept.getKey(), kept.getValue());
            }
            if (line.startsWith("@")) {
                phone(line);
            } else {
                page(line);
            }
            report();
        }
    }

    /**
     * The phone as the app finds it (on Wi-Fi at 127.0.0.1), then the app through its whole
     * start: create, start, resume.
     */
    public static ActivityController<app> launch() {
        return launch(null);
    }

    /** The same, the app opened from a link (a dynamic link) when one is given. */
    public static ActivityController<app> launch(android.net.Uri link) {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        Intent intent = new Intent(context, app.class).setData(link);
        Gallery.install();
        // The realtime database and sign-in stand-ins live in the app's process: a new process finds
        // them empty, and AuthUtils' static handle on the old one is gone.
        ReflectionHelpers.setStaticField(com.google.firebase.database.FirebaseDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(com.google.firebase.auth.FirebaseAuth.class, "instance", null);
        ReflectionHelpers.setStaticField(AuthUtils.class, "mAuth", null);
        // A new process: FileProvider reads its roots again.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(android.support.v4.content.FileProvider.class, "sCache")).clear();
        // The phone's shared storage, holding the public Pictures, Download... directories.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // The GPS service (ServicoGPS) that the app binds to, as Android would create it.
        LocationUpdatesService service = Robolectric.buildService(LocationUpdatesService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(context, LocationUpdatesService.class), service.onBind(null));
        ActivityController<app> controller = Robolectric.buildActivity(app.class, intent).setup();
        wifi(true);
        return controller;
    }

    /** A new location fix from that provider, now. */
    public static void fix(Context context, double latitude, double longitude, String provider) {
        android.location.Location fix = new android.location.Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** The camera app saves a 1200x900 picture where the capture intent asked. */
    public static void takePicture(Context context, Intent capture) throws java.io.IOException {
        Gallery.picture(context.getContentResolver().openOutputStream(capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)),
                1200, 900, android.graphics.Color.rgb(200, 80, 40));
    }

    /** The camera's picture: a width x height JPEG with that EXIF orientation (vision.picture). */
    public static java.io.File facePicture(int width, int height, int orientation) throws Exception {
        java.io.File picture = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "camera.jpg");
        Gallery.picture(new java.io.FileOutputStream(picture), width, height, android.graphics.Color.rgb(230, 190, 160));
        android.media.ExifInterface exif = new android.media.ExifInterface(picture.getPath());
        exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        System.setProperty("vision.picture", picture.getPath());
        return picture;
    }

    /** A finger on the reader: accepted, rejected, or the reader locked out after too many tries. */
    public static void finger(android.app.Activity activity, String outcome) {
        org.robolectric.shadows.ShadowFingerprintManager reader = fingerprintReader(activity);
        if (outcome.equals("accept")) {
            reader.authenticationSucceeds();
        } else if (outcome.equals("reject")) {
            reader.authenticationFails();
        } else {
            android.hardware.fingerprint.FingerprintManager.AuthenticationCallback callback = ReflectionHelpers.getField(reader, "pendingCallback");
            callback.onAuthenticationError(android.hardware.fingerprint.FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Muitas tentativas. Tente novamente mais tarde.");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static org.robolectric.shadows.ShadowFingerprintManager fingerprintReader(android.app.Activity activity) {
        return org.robolectric.shadow.api.Shadow.extract(activity.getSystemService(android.hardware.fingerprint.FingerprintManager.class));
    }

    /** The user answers the last permission request, which Android hands back to the activity. */
    public static void answerPermission(app activity, int requestCode, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, app.RESULT_OK, answer);
    }

    /** The phone on a Wi-Fi network (its only network), or on none. */
    public static void wifi(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) app.contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        if (on) {
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
            shadowOf(manager).setActiveNetworkInfo(wifi);
        }
    }

    /** The page's part: Bridge.exec on the object the activity registered on its WebView. */
    private void page(String line) throws Exception {
        // "name=Service action args" keeps the return value (a database or cursor handle) for
        // later lines to use as $name.
        String name = null;
        if (line.matches("\\w+=.*")) {
            name = line.substring(0, line.indexOf('='));
            line = line.substring(name.length() + 1);
        }
        String[] parts = line.split("\\s+", 3);
        Bridge bridge = (Bridge) shadowOf(app.appView).getJavascriptInterface("Bridge");
        String result = bridge.exec(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "[]");
        idle();
        if (name != null) {
            returns.put(name, String.valueOf(result));
        }
        System.out.println("= " + result);
    }

    /** The phone's part: the user, the OS and other apps. */
    private void phone(String line) throws Exception {
        String[] parts = line.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "@alert":
            case "@confirm":
                final String kind = parts[0].substring(1);
                JsResult result = new JsResult(r -> { });
                pageDialog = result;
                pageDialogKind = kind;
                if (kind.equals("alert")) {
                    shadowOf(app.appView).getWebChromeClient().onJsAlert(app.appView, "", arg, result);
                } else {
                    shadowOf(app.appView).getWebChromeClient().onJsConfirm(app.appView, "", arg, result);
                }
                break;
            case "@click":
                click(arg);
                break;
            case "@dismiss":
                ShadowDialog.getLatestDialog().dismiss();
                break;
            case "@back":
                activity.onBackPressed();
                break;
            case "@stop":
                controller.pause().stop();
                break;
            case "@resume":
                controller.restart().resume();
                break;
            case "@wait":
                // the main looper gets all of it, then the app's background threads up to a second of real time
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(arg)));
                Thread.sleep(Math.min(Long.parseLong(arg), 1000));
                break;
            case "@intent": {
                // @intent {extras}: a new intent for the running app, as a push brings
                Intent intent = new Intent(activity, app.class).setPackage(activity.getPackageName());
                putExtras(intent, new org.json.JSONObject(arg));
                controller.newIntent(intent);
                break;
            }
            case "@action": {
                // @action <notification id> <action title>: the user taps a notification's action
                String[] p = arg.split("\\s+", 2);
                NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                for (android.app.Notification.Action action : shadowOf(manager).getNotification(Integer.parseInt(p[0])).actions) {
                    if (p[1].contentEquals(action.title)) {
                        action.actionIntent.send();
                    }
                }
                break;
            }
            case "@pair": {
                // @pair <name> <address> <service uuid>: a bonded Bluetooth device
                String[] p = arg.split("\\s+");
                BluetoothDevice device = ShadowBluetoothDevice.newInstance(p[1]);
                shadowOf(device).setName(p[0]);
                shadowOf(device).setUuids(new ParcelUuid[]{new ParcelUuid(UUID.fromString(p[2]))});
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
                break;
            }
            case "@btreceived": {
                // What the connected Bluetooth device has received so far.
                BluetoothSocket socket = ReflectionHelpers.getField(app.bridge.utils, "btSocket");
                InputStream sink = shadowOf(socket).getOutputStreamSink();
                byte[] bytes = new byte[sink.available()];
                sink.read(bytes);
                System.out.println("bluetooth received: " + new String(bytes, StandardCharsets.UTF_8));
                break;
            }
            case "@media": {
                // @media <path> <duration ms>: a sound file the phone can play
                String[] p = arg.split("\\s+");
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p[0]),
                        new ShadowMediaPlayer.MediaInfo(Integer.parseInt(p[1]), 0));
                break;
            }
            case "@permission": {
                // @permission <requestCode> grant|deny: the user answers the app's permission request
                String[] p = arg.split("\\s+");
                answerPermission(activity, Integer.parseInt(p[0]), p[1].equals("grant"));
                break;
            }
            case "@network": {
                // @network on|off: the phone joins a Wi-Fi network or loses every network
                wifi(arg.equals("on"));
                activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                break;
            }
            case "@http":
                // @http <port>: a web server on this machine that echoes each request (EchoServer)
                EchoServer.start(Integer.parseInt(arg));
                break;
            case "@pinpad":
                // @pinpad <port>: the pinpad stand-in listening on this machine
                pinpad.PinpadServer.start(Integer.parseInt(arg));
                break;
            case "@install": {
                // @install <package> <version>: an app installed on the phone
                String[] p = arg.split("\\s+");
                android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
                info.packageName = p[0];
                info.versionName = p[1];
                shadowOf(activity.getPackageManager()).installPackage(info);
                break;
            }
            case "@uninstall":
                shadowOf(activity.getPackageManager()).deletePackage(arg);
                break;
            case "@chip":
                // @chip <ATR hex>: a chip card in the A920's reader; "@chip" alone takes it out
                System.setProperty("pax.icc.atr", arg);
                break;
            case "@swipe":
                // @swipe <track>: a card swiped through the A920's reader
                System.setProperty("pax.mag.track", arg);
                break;
            case "@file":
                // @file <name>: prints a file of the app's files dir
                System.out.println(new String(Files.readAllBytes(new java.io.File(activity.getFilesDir(), arg).toPath()), StandardCharsets.UTF_8));
                break;
            case "@location": {
                // @location <lat> <lng> [provider]: a new fix (GPS unless another provider is named)
                String[] p = arg.split("\\s+");
                fix(activity, Double.parseDouble(p[0]), Double.parseDouble(p[1]), p.length > 2 ? p[2] : LocationManager.GPS_PROVIDER);
                break;
            }
            case "@provider": {
                // @provider <gps|network> on|off: the user switches a location provider
                String[] p = arg.split("\\s+");
                shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(p[0], p[1].equals("on"));
                break;
            }
            case "@result": {
                // @result <requestCode> <resultCode> [extras json] [data uri...]: another app
                // answers; several URIs come as a ClipData
                String[] p = arg.split("\\s+", 3);
                Intent data = null;
                if (p.length > 2) {
                    String rest = p[2].trim();
                    data = new Intent();
                    if (rest.startsWith("{")) {
                        int end = rest.lastIndexOf('}') + 1;
                        putExtras(data, new org.json.JSONObject(rest.substring(0, end)));
                        rest = rest.substring(end).trim();
                    }
                    String[] uris = rest.isEmpty() ? new String[0] : rest.split("\\s+");
                    if (uris.length == 1) {
                        data.setData(android.net.Uri.parse(uris[0]));
                    } else if (uris.length > 1) {
                        android.content.ClipData clip = new android.content.ClipData("", new String[0], new android.content.ClipData.Item(android.net.Uri.parse(uris[0])));
                        for (int i = 1; i < uris.length; i++) {
                            clip.addItem(new android.content.ClipData.Item(android.net.Uri.parse(uris[i])));
                        }
                        data.setClipData(clip);
                    }
                }
                shadowOf(own != null && !own.isFinishing() ? own : activity).callOnActivityResult(Integer.parseInt(p[0]), Integer.parseInt(p[1]), data);
                break;
            }
            case "@store":
                // @store <name>: a picture (.jpg) or other file in the phone's storage; prints its URI
                System.out.println("stored: " + Gallery.store(android.os.Environment.getExternalStoragePublicDirectory(
                        android.os.Environment.DIRECTORY_DOWNLOADS), arg));
                break;
            case "@camera":
                // The camera app saves a picture where the last capture intent asked
                takePicture(activity, lastCapture);
                break;
            case "@scannedcard": {
                // @scannedcard <number> <MM/YYYY> <cvv> <name>: card.io answers with the card it read
                String[] p = arg.split("\\s+", 4);
                String[] expiry = p[1].split("/");
                io.card.payment.CreditCard card = new io.card.payment.CreditCard(p[0], Integer.parseInt(expiry[0]), Integer.parseInt(expiry[1]), p[2], null, p[3]);
                shadowOf(activity).callOnActivityResult(558, io.card.payment.CardIOActivity.RESULT_CARD_INFO,
                        new Intent().putExtra(io.card.payment.CardIOActivity.EXTRA_SCAN_RESULT, card));
                break;
            }
            case "@type":
                // @type <text>: the user types into the dialog's field
                ((com.afollestad.materialdialogs.MaterialDialog) ShadowDialog.getLatestDialog()).getInputEditText().setText(arg);
                break;
            case "@webauth": {
                // @webauth <name> <email> | cancel: the user signs in on the provider's page, or closes it
                String[] p = arg.split("\\s+");
                ReflectionHelpers.callInstanceMethod(com.google.firebase.auth.FirebaseAuth.getInstance(), "finishWebSignIn",
                        ClassParameter.from(String.class, p.length > 1 ? p[0] : null), ClassParameter.from(String.class, p.length > 1 ? p[1] : null));
                break;
            }
            case "@emaillink":
                // @emaillink <code>: the user opens the verification link of the e-mail
                com.google.firebase.auth.FirebaseAuth.getInstance().applyActionCode(arg);
                break;
            case "@offline":
                // The phone loses its connection: the database applies the writes left for that
                com.google.firebase.database.FirebaseDatabase.getInstance().goOffline();
                break;
            case "@facecamera": {
                // @facecamera <W>x<H> [EXIF orientation]: the front camera's picture, a JPEG of that size
                String[] p = arg.split("\\s+");
                String[] size = p[0].split("x");
                facePicture(Integer.parseInt(size[0]), Integer.parseInt(size[1]), p.length > 1 ? Integer.parseInt(p[1]) : 1);
                break;
            }
            case "@faces":
                // @faces [id=x,y,w,h ...]: the faces in front of the camera, in preview coordinates
                System.setProperty("vision.faces", arg);
                break;
            case "@fingerprint": {
                // @fingerprint <n>|none: a fingerprint reader with n fingers enrolled, or no reader
                fingerprintReader(activity).setIsHardwareDetected(!arg.equals("none"));
                fingerprintReader(activity).setDefaultFingerprints(arg.equals("none") ? 0 : Integer.parseInt(arg));
                break;
            }
            case "@finger":
                // @finger accept|reject|lockout: a finger on the reader
                finger(activity, arg);
                break;
            default:
                System.out.println("unknown: " + parts[0]);
        }
        idle();
    }

    /** Each value as a string extra, an array as a string list. */
    private static void putExtras(Intent intent, org.json.JSONObject extras) throws org.json.JSONException {
        for (java.util.Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extras.get(key);
            if (value instanceof org.json.JSONArray) {
                java.util.ArrayList<String> list = new java.util.ArrayList<>();
                for (int i = 0; i < ((org.json.JSONArray) value).length(); i++) {
                    list.add(((org.json.JSONArray) value).getString(i));
                }
                intent.putStringArrayListExtra(key, list);
            } else {
                intent.putExtra(key, value.toString());
            }
        }
    }

    private void click(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof com.afollestad.materialdialogs.MaterialDialog) {
            for (com.afollestad.materialdialogs.DialogAction action : com.afollestad.materialdialogs.DialogAction.values()) {
                android.view.View button = ((com.afollestad.materialdialogs.MaterialDialog) dialog).getActionButton(action);
                if (button.getVisibility() == android.view.View.VISIBLE && text.contentEquals(((android.widget.TextView) button).getText())) {
                    button.performClick();
                    return;
                }
            }
        }
        if (dialog instanceof AlertDialog) {
            AlertDialog alert = (AlertDialog) dialog;
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = alert.getButton(which);
                if (button != null && button.getVisibility() == Button.VISIBLE && text.contentEquals(button.getText())) {
                    button.performClick();
                    return;
                }
            }
            CharSequence[] items = alert.getListView() != null ? shadowOf(alert).getItems() : null;
            for (int i = 0; items != null && i < items.length; i++) {
                if (text.contentEquals(items[i])) {
                    shadowOf(alert).clickOnItem(i);
                    return;
                }
            }
        }
        System.out.println("no button or item: " + text);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints what the app did since the last report. */
    private void report() throws Exception {
        for (String url : RecordingWebView.drain()) {
            System.out.println((url.startsWith("javascript:") ? "js: " : "load: ") + url);
        }
        ShadowActivity.IntentForResult started;
        boolean opened = false;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null
                || (own != null && (started = shadowOf(own).getNextStartedActivityForResult()) != null)) {
            if (android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction())) {
                lastCapture = started.intent;
            }
            System.out.println("start: " + describe(started.intent)
                    + (started.requestCode >= 0 ? " for result " + started.requestCode : ""));
            String component = started.intent.getComponent() != null ? started.intent.getComponent().getClassName() : "";
            if (component.equals(app.class.getName())) {
                // singleTop: Android hands the intent to the running activity
                controller.newIntent(started.intent);
            } else if (component.startsWith("com.runner.")) {
                // Android opens the app's own activity (FingerprintUtils, AuthUtils)
                own = (android.app.Activity) Robolectric.buildActivity((Class<? extends android.app.Activity>) Class.forName(
                        component), started.intent).setup().get();
                opened = true;
            }
        }
        Intent service;
        while ((service = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            System.out.println("service: " + describe(service));
        }
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++) {
            System.out.println("broadcast: " + describe(broadcasts.get(broadcastsSeen)));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != dialogSeen && dialog.isShowing()) {
            dialogSeen = dialog;
            System.out.println("dialog: " + describe(dialog));
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (pageDialog != null && !dialogSeen.isShowing()) {
            System.out.println("page: " + pageDialogKind + " returned " + !shadowOf(pageDialog).wasCancelled());
            pageDialog = null;
        }
        reportNotifications();
        Object permission = shadowOf(activity).getLastRequestedPermission();
        if (permission != null && permission != permissionSeen) {
            permissionSeen = permission;
            ShadowActivity.PermissionsRequest request = (ShadowActivity.PermissionsRequest) permission;
            System.out.println("permission request " + request.requestCode + ": " + String.join(", ", request.requestedPermissions));
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem item = logs.get(logsSeen);
            if (HOST_TAGS.contains(item.tag)) {
                continue;
            }
            System.out.println("log: " + item.tag + ": " + item.msg + (item.throwable != null ? " (" + item.throwable + ")" : ""));
            if (item.tag.equals("PhoneAuthProvider") && item.msg.matches(".*code \\d+")) {
                // the SMS reaches the phone: later lines can type it as $sms
                returns.put("sms", item.msg.substring(item.msg.lastIndexOf(' ') + 1));
            }
        }
        if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
            ShadowProcess.clearKilledProcesses();
            System.out.println("process killed");
        }
        if (own != null && own.isFinishing()) {
            System.out.println("activity finish: " + own.getClass().getName());
            own = null;
        }
        if (activity.isFinishing() && !finishingSeen) {
            finishingSeen = true;
            System.out.println("activity finishing");
        }
        if (opened) {
            idle();
            report();
        }
    }

    private void reportNotifications() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Map<Integer, String> now = new HashMap<>();
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            StringBuilder text = new StringBuilder();
            text.append(posted.getNotification().extras.get("android.title")).append(" / ")
                    .append(posted.getNotification().extras.get("android.text"));
            if (posted.getNotification().actions != null) {
                for (android.app.Notification.Action action : posted.getNotification().actions) {
                    text.append(" [").append(action.title).append(']');
                }
            }
            now.put(posted.getId(), text.toString());
        }
        for (Map.Entry<Integer, String> entry : now.entrySet()) {
            if (!entry.getValue().equals(notificationsSeen.get(entry.getKey()))) {
                System.out.println("notification " + entry.getKey() + ": " + entry.getValue());
            }
        }
        for (Integer id : notificationsSeen.keySet()) {
            if (!now.containsKey(id)) {
                System.out.println("notification " + id + " cancelled");
            }
        }
        notificationsSeen = now;
    }

    private static String describe(Intent intent) {
        return intent.toUri(0) + (intent.getExtras() != null ? " " + intent.getExtras() : "");
    }

    private static String describe(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        if (dialog instanceof AlertDialog) {
            ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
            text.append(shadow.getTitle()).append(" / ").append(shadow.getMessage());
            CharSequence[] items = ((AlertDialog) dialog).getListView() != null ? shadow.getItems() : null;
            for (int i = 0; items != null && i < items.length; i++) {
                text.append(" (").append(items[i]).append(')');
            }
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && button.getVisibility() == Button.VISIBLE) {
                    text.append(" [").append(button.getText()).append(']');
                }
            }
        } else {
            text.append(dialog.getClass().getName());
        }
        return text.toString();
    }
}
