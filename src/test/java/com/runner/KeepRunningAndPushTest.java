/*
 * Covers the app's life outside the page: the keep-running notification and its exit action, push
 * messages and dynamic links reaching the page, the push token, and analytics logging. Settings
 * are set on ConfigAssets before relaunch so the new activity reads them. After each push intent
 * the main looper runs forward ten seconds, because the message reaches the page only after that
 * delay.
 */
package com.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KeepRunningAndPushTest extends PageTest {

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void keepRunningNotificationComesOnStopGoesOnResumeAndItsActionClosesTheApp() throws Exception {
        ConfigAssets.settings.setProperty("ManterEmExecucao", "true");
        relaunch();
        // With the setting on, launching starts the CloseNotification service.
        assertEquals(CloseNotification.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());

        controller.pause().stop();
        // Stopping the activity posts the notification under id 123456.
        Notification running = shadowOf(notifications()).getNotification(123456);
        assertEquals("Em execução", running.extras.getString(Notification.EXTRA_TITLE));
        controller.restart().resume();
        // Resuming removes the notification.
        assertNull(shadowOf(notifications()).getNotification(123456));

        controller.pause().stop();
        // Removing the task also removes the notification.
        Robolectric.buildService(CloseNotification.class).create().get().onTaskRemoved(new Intent());
        assertNull(shadowOf(notifications()).getNotification(123456));

        controller.restart().resume();
        controller.pause().stop();
        Notification.Action exit = shadowOf(notifications()).getNotification(123456).actions[0];
        assertEquals("Sair da aplicação", exit.title.toString());
        // Firing the exit action removes the notification, finishes the activity and kills the
        // process.
        exit.actionIntent.send();
        idle();
        assertNull(shadowOf(notifications()).getNotification(123456));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    private void push(String key, String value) {
        // Setting the package is what marks the intent as a push, as the bare intent below shows.
        Intent intent = new Intent(activity, app.class).setPackage(activity.getPackageName());
        // params carries the extras, which reach the page as a JSON object.
        intent.putExtra(key, value);
        intent.putExtra("title", "Olá");
        intent.putExtra("message", "Nova");
        controller.newIntent(intent);
        // The message reaches the page only after ten seconds of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void pushMessageReachesThePageAfterTenSecondsButNotForTheAppsOwnNotification() {
        push("params", "{\"id\":7}");
        assertEquals(Collections.singletonList("javascript:showPushMessage({\"titulo\":\"Olá\",\"mensagem\":\"Nova\",\"extras\":{\"id\":7}})"), loaded());

        // The MakerMobileNotification extra marks the app's own notification, which is not sent to
        // the page.
        push("MakerMobileNotification", "true");
        assertTrue(loaded().isEmpty());

        // Opened by a push: its message shows on that resume, not again on later ones.
        activity.setIntent(new Intent(activity, app.class).setPackage(activity.getPackageName()).putExtra("title", "Aberto"));
        for (int i = 0; i < 2; i++) {
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        // A missing message is sent as an empty string, and missing params as an empty object.
        assertEquals(Collections.singletonList("javascript:showPushMessage({\"titulo\":\"Aberto\",\"mensagem\":\"\",\"extras\":{}})"), loaded());

        // An intent without a package is not a push.
        Intent bare = new Intent(activity, app.class).putExtra("title", "x");
        controller.newIntent(bare);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(loaded().isEmpty());
    }

    @Test
    public void dynamicLinkRunsTheSavedRuleWithTheLastPathSegment() throws Exception {
        // Saves the rule to run for a dynamic link under the dynamicLinkFlow key.
        exec("Utils", "createsharedpreferences", "[\"dynamicLinkFlow\", \"abrirConvite\"]");
        // Launching with the link replaces the activity, so the controller and the activity are
        // both taken again.
        controller = Start.launch(Uri.parse("https://exemplo.page.link/convite/ABC123"));
        activity = controller.get();
        idle();
        // The rule gets the last path segment of the link as its only argument.
        assertTrue(loaded().contains("javascript:top.ebfFlowExecute(\"abrirConvite\", [\"ABC123\"])"));
    }

    @Test
    public void pushRegistrationKeepsTheTokenUntilUnregistered() throws Exception {
        exec("PushPlugin", "register", "[\"aoRegistrar\"]");
        // register keeps the token in shared preferences.
        String token = activity.getSharedPreferences("TokenFirebase", Context.MODE_PRIVATE).getString("IdToken", "");
        assertTrue(token.length() > 0);
        // register takes no form, so its report goes to this fixed target.
        assertEquals(Collections.singletonList("javascript:execFuncOnTarget({\"winTarget\":\"{00000000-0000-0000-0000-000000000000}\","
                + "\"funName\":\"aoRegistrar\",\"funArgs\":[\"" + token + "\"]})"), loaded());
        // A second register reports the same token.
        exec("PushPlugin", "register", "[\"aoRegistrar\"]");
        assertTrue(loaded().get(0).contains(token));
        assertEquals(token, exec("PushPlugin", "getPushId", "[]"));

        // unregister drops the token at once and deletes the instance id on its own thread
        exec("PushPlugin", "unregister", "[]");
        assertEquals("", exec("PushPlugin", "getPushId", "[]"));
        String renewed = token;
        // Polls up to 100 times at 20 ms, about two seconds, until the delete on the other thread
        // is done and register yields a new token.
        for (int i = 0; i < 100 && renewed.equals(token); i++) {
            Thread.sleep(20);
            exec("PushPlugin", "register", "[\"aoRegistrar\"]");
            renewed = exec("PushPlugin", "getPushId", "[]");
        }
        assertTrue(renewed.length() > 0 && !renewed.equals(token));
    }

    private List<String> analytics() {
        List<String> lines = new ArrayList<>();
        // Reads the log lines for the FirebaseAnalytics tag, then clears the log so the next call
        // sees only new lines.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            lines.add(item.msg);
        }
        ShadowLog.clear();
        return lines;
    }

    @Test
    public void trackingLogsEventsScreensComponentsAndUserProperties() throws Exception {
        exec("Tracking", "setVisitedScreen", "[\"inicio\"]");
        exec("Tracking", "sendEvent", "[\"item\", \"x\", \"compra\"]");
        exec("Tracking", "sendComponent", "[\"botao\"]");
        exec("Tracking", "sendUserProperty", "[\"ouro\", \"nivel\"]");
        // Every event carries the visited screen; sendEvent takes name and value pairs followed by
        // the event name.
        assertEquals(List.of("event visited_screen screen_name=inicio", "event compra screen=inicio item=x",
                "event component_click component=botao screen=inicio", "user property nivel=ouro"), analytics());

        // An odd number of property arguments logs nothing.
        exec("Tracking", "sendEvent", "[\"item\", \"compra\"]");
        assertTrue(analytics().isEmpty());
    }
}
