/*
 * Tests the general Utils service through the page bridge, covering preferences, notifications,
 * dialogs, device facts, opened URLs, Bluetooth printing, playback, the WebView's layer type, the
 * keyboard and process exit. Each call goes through utils() and returns a string. Answers that go
 * back to the page are read from loaded() as execFuncOnTarget URLs. Robolectric shadows and
 * reflection expose what the service did to the system, such as the posted notification, the
 * dialog, started intents and the Bluetooth socket.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.ParcelUuid;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

public class UtilsTest extends PageTest {
    private static final String FORM = "{00000000-0000-0000-0000-000000000005}";

    private String utils(String action, String args) throws Exception {
        return exec("Utils", action, args);
    }

    @Test
    public void preferencesAreSavedReadAndCleared() throws Exception {
        // A key never saved reads as "".
        assertEquals("", utils("getallpreferences", "[\"regra\"]"));
        utils("createsharedpreferences", "[\"regra\", \"valor\"]");
        assertEquals("valor", utils("getallpreferences", "[\"regra\"]"));
        utils("clearpreferences", "[\"regra\"]");
        assertEquals("", utils("getallpreferences", "[\"regra\"]"));
    }

    @Test
    public void notificationIsPostedAndItsRuleSentOnceWhenTheAppReturns() throws Exception {
        // Arguments: the rule and its args, title, text, two flags and the notification id. The
        // id, 77, is used to look the notification up.
        utils("createNotification", "[\"aoAbrir\", [\"p1\"], \"Aviso\", \"Texto\", true, false, 77]");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(manager).getNotification(77);
        assertEquals("Aviso", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Texto", posted.extras.getString(Notification.EXTRA_TEXT));

        // Coming back to the app sends the rule, on a fixed target.
        controller.pause().resume();
        idle();
        assertTrue(loaded().contains("javascript:execFuncOnTarget({\"winTarget\":\"{00000000-0000-0000-0000-000000000000}\","
                + "\"funName\":\"aoAbrir\",\"funArgs\":[\"p1\"]})"));
        controller.pause().resume();
        idle();
        // A second return sends nothing, so the rule goes only once.
        assertTrue(loaded().isEmpty());
    }

    @Test
    public void showAlertAndConfirmShowReportTheButtonToTheRuleOnTheForm() throws Exception {
        utils("showAlert", "[\"Título\", \"Mensagem\"]");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Título", shadowOf(alert).getTitle());
        assertEquals("Mensagem", shadowOf(alert).getMessage());

        // Type "D" swaps the labels; the positive button still answers "1".
        utils("confirmshow", "[\"D\", \"C\", \"M\", \"regra\", [\"\", \"x\"], \"" + FORM + "\"]");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cancelar", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The positive button answers "1", which replaces the return array's first element and
        // keeps "x", giving ["1","x"].
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Collections.singletonList("javascript:execFuncOnTarget({\"winTarget\":\"" + FORM + "\","
                + "\"funName\":\"regra\",\"funArgs\":[\"1\",\"x\"]})"), loaded());

        utils("confirmshow", "[\"C\", \"C\", \"M\", \"regra\", [\"\"], \"" + FORM + "\"]");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(loaded().get(0).contains("\"funArgs\":[\"0\"]"));

        utils("confirmshow", "[\"C\", \"C\", \"M\", \"regra\", [\"\"], \"" + FORM + "\"]");
        // Dismissing without a button also reports "0".
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertTrue(loaded().get(0).contains("\"funArgs\":[\"0\"]"));

        // Without a return array the answer alone is sent.
        utils("confirmshow", "[\"C\", \"C\", \"M\", \"regra\", null, \"" + FORM + "\"]");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(loaded().get(0).contains("\"funArgs\":[\"1\"]"));
    }

    @Test
    public void deviceFacts() throws Exception {
        // The keys come in a fixed order; only the battery level must be digits, and the other
        // values may be any text.
        assertTrue(utils("getDeviceInfo", "[]").matches("\\{\"App Version\":\"2.0.373\",\"Battery Level\":\\d+,"
                + "\"Device Manufacturer\":\".*\",\"Device Model\":\".*\",\"OS Type\":\"Android\",\"OS Version\":\".*\"}"));
        assertEquals("2.0.373", utils("getAppVersion", "[]"));
        assertEquals("br.gov.ba.salvador.falasalvadorcidadaov3", utils("getPackageName", "[]"));
        assertEquals("false", utils("isInBackground", "[]"));
        controller.pause();
        // Once paused, the app reports itself in the background.
        assertEquals("true", utils("isInBackground", "[]"));
    }

    @Test
    public void urlsOpenInOtherAppsAndTheAppComesToTheFront() throws Exception {
        utils("openUrl", "[\"https://example.org/a\"]");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());

        utils("OpenUrlOnNewTab", "[\"https://example.org/b\"]");
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.org/b", tab.getDataString());
        // The new-tab variant adds a custom tabs session extra to the view intent.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

        utils("appBringToFront", "[]");
        Intent front = shadowOf(activity).getNextStartedActivity();
        assertEquals(app.class.getName(), front.getComponent().getClassName());
        // The flags are masked because other flags may be set too.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, front.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void textIsPrintedOnThePairedBluetoothPrinter() throws Exception {
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Impressora");
        // A paired device with a name and one service UUID.
        shadowOf(printer).setUuids(new ParcelUuid[]{new ParcelUuid(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))});
        // Utils keeps the adapter it found when its class was loaded.
        BluetoothAdapter adapter = ReflectionHelpers.getStaticField(Utils.class, "btAdapter");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));

        // A name that no paired device has reaches the page as an error that names it.
        utils("printTextBT", "[\"Outra\", \"x\"]");
        // An unknown name reaches the page's handleException rule with a message naming it.
        assertTrue(loaded().get(0).contains("handleException\",\"funArgs\":[\"Dispositivo Bluetooth não encontrado: Outra\""));

        utils("printTextBT", "[\"Impressora\", \"Olá\\n\"]");
        // The socket is a private field, and its shadow's sink holds every byte the service wrote.
        BluetoothSocket socket = ReflectionHelpers.getField(app.bridge.utils, "btSocket");
        InputStream received = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[received.available()];
        received.read(bytes);
        // The text reaches the printer as UTF-8.
        assertEquals("Olá\n", new String(bytes, StandardCharsets.UTF_8));

        utils("disconnectBt", "[]");
        // Disconnecting clears the socket field.
        assertNull(ReflectionHelpers.getField(app.bridge.utils, "btSocket"));
    }

    @Test
    public void startPlayingPlaysTheFile() throws Exception {
        // Media info lets the shadow player open this path, with 1000 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/som.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer[] created = new MediaPlayer[1];
        // The listener captures the player the service creates, which the test can't reach
        // otherwise.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
        utils("startPlaying", "[\"/sdcard/som.mp3\"]");
        assertTrue(created[0].isPlaying());
    }

    @Test
    public void viewAndProcessControls() throws Exception {
        utils("SetHardwareAccelerated", "[true]");
        // true selects the hardware layer, and false the software layer.
        assertEquals(View.LAYER_TYPE_HARDWARE, app.appView.getLayerType());
        utils("SetHardwareAccelerated", "[false]");
        assertEquals(View.LAYER_TYPE_SOFTWARE, app.appView.getLayerType());

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // The keyboard is opened through another service on the same bridge.
        exec("FunctionsUtils", "startKeyBoard", "[]");
        assertTrue(shadowOf(imm).isSoftInputVisible());

        utils("systemExit", "[]");
        // The service kills its own process, which the shadow records.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
