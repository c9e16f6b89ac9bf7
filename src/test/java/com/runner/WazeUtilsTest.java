/*
 * Tests the navigation service, which hands its requests to the com.waze package as intents.
 * installWaze fakes that package, and nextStarted renders the next started intent as a URI string,
 * or null. startSDK fails while the package is missing. After a successful start, each request
 * starts an intent, until terminateSDK runs or the package disappears, which ends the session
 * once.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;

public class WazeUtilsTest extends PageTest {
    private String waze(String action, String args) throws Exception {
        return exec("WazeUtils", action, args);
    }

    private void installWaze() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.waze";
        // getWazebuildnumber answers with this version name.
        info.versionName = "4.90.0.2";
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private String nextStarted() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // toUri(0) puts data, flags and package into one string, so a single compare checks them
        // all.
        return started == null ? null : started.toUri(0);
    }

    @Test
    public void startSdkFailsWithoutWazeAndStartsTheDriveWithIt() throws Exception {
        // Without the package it returns an error JSON, an empty build number and starts nothing.
        assertEquals("{\"mensagem\":\"Não foi possível inicializar o Waze\"}", waze("startSDK", "[\"Salvador\", -12.97, -38.5]"));
        assertEquals("", waze("getWazebuildnumber", "[]"));
        assertNull(nextStarted());

        installWaze();
        assertEquals("", waze("startSDK", "[\"Salvador\", -12.97, -38.5]"));
        // The start drives to the given coordinates, as a new task aimed at the package.
        assertEquals("waze://?ll=-12.97,-38.5&navigate=yes#Intent;launchFlags=0x10000000;package=com.waze;end", nextStarted());
        assertEquals("4.90.0.2", waze("getWazebuildnumber", "[]"));
    }

    @Test
    public void requestsReachWazeUntilTheSdkIsTerminated() throws Exception {
        installWaze();
        waze("startSDK", "[\"Salvador\", -12.97, -38.5]");
        // Drains the intent startSDK started.
        nextStarted();
        waze("driveRequest", "[\"\", -13.01, -38.53]");
        assertEquals("waze://?ll=-13.01,-38.53&navigate=yes#Intent;launchFlags=0x10000000;package=com.waze;end", nextStarted());
        waze("searchRequest", "[\"Farol da Barra\"]");
        // Spaces in the query are percent-encoded.
        assertEquals("waze://?q=Farol%20da%20Barra#Intent;launchFlags=0x10000000;package=com.waze;end", nextStarted());
        waze("searchRequestWithNavigation", "[\"Farol da Barra\", -13.01, -38.53]");
        assertEquals("waze://?q=Farol%20da%20Barra&ll=-13.01,-38.53&navigate=yes#Intent;launchFlags=0x10000000;package=com.waze;end", nextStarted());
        waze("stopNavigationRequest", "[]");
        // Stopping navigation goes as a broadcast rather than a started activity.
        assertEquals("com.waze.sdk.STOP_NAVIGATION", shadowOf(activity.getApplication()).getBroadcastIntents().get(0).getAction());
        waze("openWaze", "[]");
        assertEquals("#Intent;action=android.intent.action.MAIN;category=android.intent.category.LAUNCHER;launchFlags=0x10000000;package=com.waze;end", nextStarted());

        waze("terminateSDK", "[]");
        waze("openWaze", "[]");
        // After terminateSDK, requests start nothing.
        assertNull(nextStarted());
    }

    @Test
    public void aLostConnectionBringsTheAppToTheFrontAndEndsTheSdkOnce() throws Exception {
        installWaze();
        waze("startSDK", "[\"Salvador\", -12.97, -38.5]");
        nextStarted();
        // The package disappears after a successful start.
        shadowOf(activity.getPackageManager()).deletePackage("com.waze");
        waze("openWaze", "[]");
        Intent front = shadowOf(activity).getNextStartedActivity();
        assertEquals(app.class.getName(), front.getComponent().getClassName());
        // The flags are exactly REORDER_TO_FRONT.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, front.getFlags());
        waze("openWaze", "[]");
        // The session already ended, so the next call starts nothing.
        assertNull(nextStarted());
    }
}
