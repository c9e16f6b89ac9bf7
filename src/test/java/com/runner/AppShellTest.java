/*
 * Checks the shell that hosts the page in a web view: launch options from ConfigAssets.settings,
 * the back and exit calls, native alert and confirm dialogs, error reporting through
 * handleException, and the action log. Each test drives the shell through the inherited exec,
 * relaunch, idle and loaded helpers. It then reads the window flags, the dialogs shown, or the
 * javascript: URLs the page was sent. Settings changed with setProperty only count after relaunch,
 * so every option check sets them first and relaunches second.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.WindowManager;
import android.webkit.JsResult;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.util.Collections;

public class AppShellTest extends PageTest {

    @Test
    public void startLoadsThePageWithTheBridgeAndAppliesTheOptions() {
        // launched is a list of the URLs opened, so index 0 is the page of the first launch, made
        // before any option was set.
        assertEquals("file:///android_asset/www/index.html", launched.get(0));
        assertFalse(hasFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

        // These options are read at start, so they are set before relaunch; checked without the
        // relaunch, the window would still show the defaults.
        ConfigAssets.settings.setProperty("ManterTelaAtiva", "true");
        ConfigAssets.settings.setProperty("CorBarraDeStatus", "#FF336699");
        ConfigAssets.settings.setProperty("TelaCheia", "true");
        relaunch();
        assertTrue(hasFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        // The web view must expose a Bridge instance to page script under the name Bridge.
        assertTrue(shadowOf(app.appView).getJavascriptInterface("Bridge") instanceof Bridge);
        // Full screen leaves the bars transparent over the status bar colour.
        assertEquals(0, activity.getWindow().getStatusBarColor());
    }

    /**
     * Masks the window's layout flags with one flag; a nonzero result means it is set, e.g. flags
     * 0x80 & FLAG_KEEP_SCREEN_ON (0x80) gives 0x80, so true.
     */
    private boolean hasFlag(int flag) {
        return (activity.getWindow().getAttributes().flags & flag) != 0;
    }

    @Test
    public void backGoesToThePageAndGoBackWithoutHistoryClosesTheApp() throws Exception {
        // Back does not close the activity; it is forwarded to the page as a call to backbutton(),
        // which leaves the decision to the page.
        activity.onBackPressed();
        assertEquals(Collections.singletonList("javascript:backbutton();"), loaded());

        // goBack with no history asks the page to close through closeApp() instead of finishing
        // the activity itself.
        exec("App", "goBack", "[]");
        assertEquals(Collections.singletonList("javascript:closeApp();"), loaded());

        // exit both finishes the activity and kills the process, so the finishing state and the
        // shadow's kill record for this pid are both checked.
        exec("App", "exit", "[]");
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void pageAlertAndConfirmAreNativeDialogs() {
        // The JsResult's callback is empty; only the shadow's wasCancelled flag is read
        // afterwards.
        JsResult alert = new JsResult(r -> { });
        // onJsAlert returns true, which tells the web view the app shows the dialog itself.
        assertTrue(shadowOf(app.appView).getWebChromeClient().onJsAlert(app.appView, "", "Salvo", alert));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Salvo", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // idle lets the click's queued work run before the result is read.
        idle();
        // Closing the alert ends its JsResult through cancel, so wasCancelled is true even though
        // the positive button was pressed.
        assertTrue(shadowOf(alert).wasCancelled());

        JsResult confirm = new JsResult(r -> { });
        shadowOf(app.appView).getWebChromeClient().onJsConfirm(app.appView, "", "Sair?", confirm);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(shadowOf(confirm).wasCancelled());

        // A fresh result keeps the refusal apart from the confirm accepted above.
        JsResult refused = new JsResult(r -> { });
        shadowOf(app.appView).getWebChromeClient().onJsConfirm(app.appView, "", "Sair?", refused);
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pressing the Cancelar button cancels the result, which the web view hands to the page as
        // false.
        assertEquals("Cancelar", second.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(shadowOf(refused).wasCancelled());
    }

    @Test
    public void anErrorInACallReachesHandleException() throws Exception {
        // The name climbs out of the files folder, so the call returns null and handleException
        // gets the message, the class and the action as its three arguments.
        assertEquals(null, exec("Database", "openOrCreateDatabase", "[\"../fora.db\"]"));
        assertEquals(Collections.singletonList("javascript:execFuncOnTarget({\"winTarget\":\"{00000000-0000-0000-0000-000000000000}\","
                + "\"funName\":\"handleException\",\"funArgs\":[\"Invalid database name\",\"Database\",\"openOrCreateDatabase\"]})"), loaded());

        // Args that are not valid JSON fail in the parser, and the parser's own message, here
        // pointing at character 3 of "[1,", is passed on unchanged.
        exec("Utils", "getPackageName", "[1,");
        assertTrue(loaded().get(0).contains("\"funArgs\":[\"Unterminated array at character 3 of [1,\",\"Utils\",\"getPackageName\"]"));
    }

    @Test
    public void withLogEnabledEachCallButTheListedOnesIsLogged() throws Exception {
        // Logging is a start-up setting, so it needs the relaunch.
        ConfigAssets.settings.setProperty("LogEnabled", "true");
        relaunch();
        // Each call below is one case: openOrCreateDatabase and goBack, a call that stores a
        // value, a plain call, and a query that names the log table, which must not be logged.
        String db = exec("Database", "openOrCreateDatabase", "[\"log.db\"]");
        exec("Utils", "createsharedpreferences", "[\"log_user\", \"maria\"]");
        exec("Utils", "getPackageName", "[]");
        exec("App", "goBack", "[]");
        exec("Database", "rawQuery", "[\"{}\", \"SELECT * FROM __runner__logs_aplicativo WHERE informacoes_adicionais LIKE '%runner%'\"]");

        // Reads the log table through the same handle; only two rows are expected, in call order.
        String cursor = exec("Database", "rawQuery", "[" + db + ", \"SELECT autor, informacoes_adicionais, origem_ip_estacao"
                + " FROM __runner__logs_aplicativo\"]");
        assertTrue(exec("Database", "next", "[" + cursor + "]").contains("\"autor\":\"System\",\"informacoes_adicionais\":\"[Utils, createsharedpreferences, "));
        assertTrue(exec("Database", "next", "[" + cursor + "]").contains("[Utils, getPackageName, []]\",\"origem_ip_estacao\":\"127.0.0.1\""));
        // Field numbers count from 1, so field 1 is autor: once log_user holds maria, the later
        // getPackageName row carries that author, while the createsharedpreferences row itself was
        // logged as System.
        assertEquals("maria", exec("Database", "field", "[" + cursor + ", \"1\", \"string\"]"));
        // openOrCreateDatabase, goBack and calls that name the log table itself are left out.
        assertEquals("false", exec("Database", "next", "[" + cursor + "]"));
    }
}
