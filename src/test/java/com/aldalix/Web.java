/*
 * Test helpers over Robolectric shadows: they read shared preferences and recorded activity
 * starts, and call the WebViewClient a screen set on its WebView with hand-made requests. Because
 * open and fail call the client directly, no page really loads; the only loads seen are the
 * screen's and client's own loadUrl calls, read back by loaded.
 */
package com.aldalix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

/** What the tests do as the phone: links and load errors handed to a screen's own WebViewClient. */
final class Web {

    /**
     * The local notice page the clients load after a main-frame error.
     */
    static final String NOTIF = "file:///android_asset/notif.html";

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Pops the next recorded start; each call consumes one, and null means none are left.
     */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Last URL passed to loadUrl on this WebView, whether by the screen or by its client.
     */
    static String loaded(WebView wv) {
        return shadowOf(wv).getLastLoadedUrl();
    }

    static boolean open(WebView wv, String url) {
        // The result is the client's decision: true means the WebView does not load the URL
        // itself.
        return shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, request(url, true));
    }

    static void fail(WebView wv, String url) {
        // The error argument is null, so the clients under test react to the request alone.
        shadowOf(wv).getWebViewClient().onReceivedError(wv, request(url, true), null);
    }

    /** A failed image or script of the page shown. */
    static void failPart(WebView wv, String url) {
        shadowOf(wv).getWebViewClient().onReceivedError(wv, request(url, false), null);
    }

    /** From here on, starting an activity that no app handles throws, as on a phone without one. */
    static void noApps() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /**
     * Only the URL and the main-frame flag vary; the rest describes a tapped GET link with no
     * redirect.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
