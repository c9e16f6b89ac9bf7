/*
 * Checks LocationUtils and the GPS service through the page: the permission round, reading the
 * last fix, a one-shot location with GPS on or off, monitoring and disconnect. Start plays GPS
 * fixes and permission answers. fix moves the main clock a second before each fix, so every fix is
 * newer than the last. The static permission flags are reset before each test, and settings go on
 * ConfigAssets before relaunch.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

public class LocationUtilsTest extends PageTest {
    private static final String FORM = "{00000000-0000-0000-0000-000000000011}";
    /**
     * Holds the arguments to currentLocation: form, success rule and error rule.
     */
    private static final String CURRENT = "[\"" + FORM + "\", \"obteve\", \"erro\"]";

    @Before
    public void noPermissionRoundYet() {
        Consts.isBox = false;
        app.checkingPermission = false;
    }

    private String location(String action, String args) throws Exception {
        return exec("LocationUtils", action, args);
    }

    private LocationManager manager() {
        return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** A new GPS fix, a second after the last one. */
    private void fix(double latitude, double longitude) {
        // Moving the clock gives each fix a later time than the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Start.fix(activity, latitude, longitude, LocationManager.GPS_PROVIDER);
        idle();
    }

    private String rule(String target, String name, String args) {
        return "javascript:execFuncOnTarget({\"winTarget\":\"" + target + "\",\"funName\":\"" + name + "\",\"funArgs\":" + args + "})";
    }

    private void answerPermission(int requestCode, boolean granted) {
        Start.answerPermission(activity, requestCode, granted);
        idle();
    }

    @Test
    public void aCallWithoutPermissionAsksForItAndTheAnswerRerunsTheCall() throws Exception {
        // Without the permission the call returns an empty string and asks for it with request
        // code 99.
        assertEquals("", location("currentLocation", CURRENT));
        assertEquals(99, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermission(99, false);
        // A denial sends -303 to the error rule.
        assertEquals(List.of(rule(FORM, "erro", "[\"-303\"]")), loaded());

        fix(-12.97, -38.5);
        // The expected timestamp is the fix's own time.
        String fix = manager().getLastKnownLocation("gps").getTime() + "";
        // The fifth argument is the rule and the sixth its parameters; the first three numbers
        // aren't checked here.
        location("startMonitoringGPS", "[100, 1000, 500, null, \"mudou\", null]");
        // Granting reruns the pending monitoring call, which sends the last fix at once.
        answerPermission(99, true);
        // With no form given, the report goes to this fixed target.
        assertEquals(List.of(rule("{00000000-0000-0000-0000-000000000001}", "mudou", "[{\"latitude\":-12.97,\"longitude\":-38.5,"
                + "\"altitude\":0,\"accuracy\":0,\"heading\":0,\"speed\":0,\"timestamp\":" + fix + "}]")), loaded());
    }

    @Test
    public void lastCoordsAreEmptyWithoutAFixAndTheNewestFixOnceThereIsOne() throws Exception {
        // Without permission, and then without a fix, the coordinates read as an empty object.
        assertEquals("{}", location("getCurrentLocation", "[]"));
        grant();
        assertEquals("{}", location("getGPSLastCoords", "[]"));
        assertEquals("{}", location("getCurrentLocation", "[]"));
        fix(-12.97, -38.5);
        assertTrue(location("getCurrentLocation", "[]").startsWith("{\"latitude\":-12.97,\"longitude\":-38.5,"));
        // Reading the fix asks for no updates.
        assertTrue(shadowOf(manager()).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty());
        fix(-12.98, -38.51);
        assertTrue(location("getGPSLastCoords", "[]").startsWith("{\"latitude\":-12.98,\"longitude\":-38.51,"));
    }

    @Test
    public void currentLocationWithGpsOnReportsTheFixThroughOnSuccessGpsOrTellsThereIsNone() throws Exception {
        grant();
        location("currentLocation", CURRENT);
        // With GPS on but no fix, the error rule gets -304.
        assertEquals(List.of(rule(FORM, "erro", "[\"-304\"]")), loaded());
        fix(-12.97, -38.5);
        String fix = manager().getLastKnownLocation("gps").getTime() + "";
        location("currentLocation", CURRENT);
        // A fix goes through onSuccessGPS on a fixed target, with the form, the rule and the
        // fields as name|value pairs; altitude keeps a leading space.
        assertEquals(List.of(rule("{00000000-0000-0000-0000-000000000000}", "onSuccessGPS", "[\"" + FORM + "\",\"obteve\","
                + "\"latitude|-12.97|longitude|-38.5|altitude| 0.0|accuracy|0.0|heading|0.0|speed|0.0|timestamp|" + fix + "\"]")), loaded());
    }

    @Test
    public void currentLocationWithGpsOffAsksForTheSettingsAndFollowsTheAnswer() throws Exception {
        // Makes the app close once a fix is reported; relaunch makes the new activity read the
        // setting.
        ConfigAssets.settings.setProperty("FecharAppAoObterGPS", "true");
        relaunch();
        grant();
        fix(-12.97, -38.5);
        // A fix exists but GPS is off, so currentLocation must ask for the settings screen.
        shadowOf(manager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location("currentLocation", CURRENT);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(1, settings.requestCode);

        // Coming back from the settings without a change reports -303.
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(List.of(rule(FORM, "erro", "[\"-303\"]")), loaded());

        location("currentLocation", CURRENT);
        // GPS is turned on before the settings screen answers, so the rerun finds the fix.
        shadowOf(manager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, null);
        idle();
        // The fix reaches the page, then the app closes (FecharAppAoObterGPS).
        assertTrue(loaded().toString().contains("\"funName\":\"onSuccessGPS\",\"funArgs\":[\"" + FORM + "\",\"obteve\",\"latitude|-12.97|"));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // Clears the kill so later tests don't see it.
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void enableGpsOpensTheSettingsAndAnswersTheStateBeforeDisconnectEndsTheClient() throws Exception {
        grant();
        // disconnect before any client exists sends nothing.
        location("disconnect", "[]");
        assertTrue(loaded().isEmpty());
        shadowOf(manager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // enableGPS answers the state it found, then opens the location settings.
        assertEquals("false", location("enableGPS", "[]"));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // statusGPS only returns this fixed text.
        assertEquals("Depreciado", location("statusGPS", "[]"));

        location("getCurrentLocation", "[]");
        // Reading the location builds and connects the client that disconnect then ends.
        assertTrue(app.bridge.lUtils.getGoogleApiClient().isConnected());
        location("disconnect", "[]");
        assertFalse(app.bridge.lUtils.getGoogleApiClient().isConnected());
    }

    @Test
    public void monitoringSendsEachLaterFixWithTheParamsToTheRule() throws Exception {
        grant();
        // The parameters ["a", 1] follow the location object in each call of the rule.
        location("startMonitoringGPS", "[100, 1000, 500, null, \"mudou\", [\"a\", 1]]");
        fix(-12.98, -38.51);
        fix(-12.99, -38.52);
        List<String> sent = loaded();
        // Each of the two fixes gives exactly one call.
        assertEquals(2, sent.size());
        assertTrue(sent.get(0), sent.get(0).matches(".*\"funName\":\"mudou\",\"funArgs\":\\[\\{\"latitude\":-12.98,.*\\},\"a\",1\\]\\}\\)"));
        assertTrue(sent.get(1), sent.get(1).matches(".*\"funName\":\"mudou\",\"funArgs\":\\[\\{\"latitude\":-12.99,.*\\},\"a\",1\\]\\}\\)"));

        // disconnect ends the updates, and a later connection doesn't start them again.
        location("disconnect", "[]");
        location("getCurrentLocation", "[]");
        // disconnect removed the GPS updates, and reconnecting through getCurrentLocation doesn't
        // request them again.
        assertTrue(shadowOf(manager()).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void theGpsServiceAsksForPermissionThenRequestsUpdatesUntilItIsDestroyed() throws Exception {
        ConfigAssets.settings.setProperty("ServicoGPS", "true");
        relaunch();
        // With the GPS service setting on, launch asks for permission with request code 102.
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermission(102, true);
        // Reads the activity's private mService field.
        LocationUpdatesService service = ReflectionHelpers.getField(activity, "mService");
        // After the grant, the service requests updates through a pending intent.
        assertTrue(Utils.requestingLocationUpdates(service));
        Intent update = shadowOf(shadowOf(manager()).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).get(0)).getSavedIntent();
        // The updates arrive as broadcasts whose action is the package name plus
        // .LOCATION_UPDATES.
        assertEquals(activity.getPackageName() + ".LOCATION_UPDATES", update.getAction());

        // Destroying the service removes the updates and clears the requesting flag.
        service.onDestroy();
        assertFalse(Utils.requestingLocationUpdates(service));
        assertTrue(shadowOf(manager()).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
