package com.runner;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app launched as the start launches it; the page's calls go through the Bridge registered on
 * its WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, ConfigAssets.class})
public abstract class PageTest {
    protected ActivityController<app> controller;
    protected app activity;

    /** What the first launch loaded into the WebView. */
    protected List<String> launched;

    @Before
    public void launch() {
        launched = relaunch();
    }

    @After
    public void clearSettings() {
        ConfigAssets.settings.clear();
    }

    protected List<String> relaunch() {
        controller = Start.launch();
        activity = controller.get();
        return RecordingWebView.drain();
    }

    protected String exec(String service, String action, String args) throws Exception {
        Bridge bridge = (Bridge) shadowOf(app.appView).getJavascriptInterface("Bridge");
        String result = bridge.exec(service, action, args);
        idle();
        return result;
    }

    /** A port on this machine that nothing listens on. */
    protected static int freePort() throws java.io.IOException {
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The URLs loaded once the app's background work has answered, time passing meanwhile. */
    protected List<String> awaitLoaded() throws InterruptedException {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < 200 && urls.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            urls = loaded();
        }
        return urls;
    }

    /** The URLs the app loaded into the WebView since the last call. */
    protected List<String> loaded() {
        return RecordingWebView.drain();
    }
}
