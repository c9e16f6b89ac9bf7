package com.runner;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The WebView as the start and the tests see it: it keeps every URL the app loads, the
 * "javascript:" calls to the page among them, in order.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public static final List<String> urls = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        synchronized (urls) {
            urls.add(url);
        }
        super.loadUrl(url);
    }

    /**
     * The URLs loaded since the last call.
     */
    public static List<String> drain() {
        synchronized (urls) {
            List<String> loaded = new ArrayList<>(urls);
            urls.clear();
            return loaded;
        }
    }
}
