/*
 * Runs the WirelessUtils actions through exec with JSON-array arguments under Robolectric, and
 * checks each string result or the intent the activity was asked to start. The Bluetooth test
 * relies on its order: the adapter is turned on, then forced off, and stays off, so the later
 * steps expect enable requests. The paired device comes from the shadow adapter's bonded set. The
 * sharing test checks the ACTION_SEND intents for a file and for a subject and body.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.util.Collections;

public class WirelessUtilsTest extends PageTest {

    private String wireless(String action, String args) throws Exception {
        return exec("WirelessUtils", action, args);
    }

    /**
     * Takes the oldest intent that the shadow recorded as started and removes it, so each check
     * must follow the one call that started that intent.
     */
    private String nextStartedAction() {
        return shadowOf(activity).getNextStartedActivity().getAction();
    }

    @Test
    public void bluetoothIsFoundSwitchedAndListed() throws Exception {
        assertEquals("true", wireless("btExists", "[]"));
        wireless("btActivate", "[true]");
        assertEquals("true", wireless("btIsActive", "[]"));
        // Without forcing, switching off asks the user to switch it off.
        wireless("btDeactivate", "[false]");
        assertEquals("android.bluetooth.adapter.action.REQUEST_DISABLE", nextStartedAction());
        // When forced, the adapter turns off at once; the REQUEST_DISABLE intent above was only
        // recorded and never answered.
        wireless("btDeactivate", "[true]");
        assertEquals("false", wireless("btIsActive", "[]"));
        wireless("btActivate", "[false]");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nextStartedAction());

        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Leitor");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        assertEquals("{\"00:11:22:33:44:55\":\"Leitor\"}", wireless("btPairedDevices", "[]"));

        // The adapter is still off here, because the enable request just above was only recorded,
        // so setup asks again to enable it.
        wireless("btSetup", "[]");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, nextStartedAction());
        wireless("btDiscoverable", "[]");
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, nextStartedAction());
    }

    @Test
    public void fileAndTextAreShared() throws Exception {
        // The file is never created; only its path and the file URI built from it are checked.
        File file = new File(activity.getFilesDir(), "nota.txt");
        assertEquals("", wireless("sendFile", "[\"" + file.getPath() + "\", \"text/plain\"]"));
        Intent sendFile = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sendFile.getAction());
        assertEquals("text/plain", sendFile.getType());
        assertEquals(Uri.fromFile(file), sendFile.getParcelableExtra(Intent.EXTRA_STREAM));

        wireless("sendText", "[\"Assunto\", \"Corpo\"]");
        Intent sendText = shadowOf(activity).getNextStartedActivity();
        assertEquals("Assunto", sendText.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Corpo", sendText.getStringExtra(Intent.EXTRA_TEXT));

        // A missing argument comes back as the message rather than an exception.
        assertTrue(wireless("sendText", "[\"Assunto\"]").contains("Index 1 out of range"));
    }
}
