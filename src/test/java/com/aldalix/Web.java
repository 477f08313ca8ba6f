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

    static final String NOTIF = "file:///android_asset/notif.html";

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String loaded(WebView wv) {
        return shadowOf(wv).getLastLoadedUrl();
    }

    static boolean open(WebView wv, String url) {
        return shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, request(url));
    }

    static void fail(WebView wv, String url) {
        shadowOf(wv).getWebViewClient().onReceivedError(wv, request(url), null);
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
