/*
 * Each test stores LOGGED, opens LoginActivity, clicks one tab button and drives that tab's
 * WebViewClient through Web, checking what it starts and what it writes to preferences. The helper
 * asserts share the controller field, so the restart check compares the activity it held before
 * and after. Across tabs, app-host links either stay, store a city as KOTAID, or log out by
 * clearing LOGGED and starting LoginActivity with the link's query as aksi; mail, phone and some
 * outside links go to ACTION_VIEW.
 */
package com.aldalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The four tabs, each opened with its button in LoginActivity as a signed-in user sees them. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    private final SharedPreferences prefs = Web.prefs("com.aldalix");
    /**
     * Set by open; assertReloginAndRestart reads it to see whether the activity was replaced.
     */
    private ActivityController<LoginActivity> controller;

    private WebView open(int button, int webview) {
        // Stored before setup so LoginActivity skips the login page and shows the tab bar.
        prefs.edit().putString("LOGGED", "budi").apply();
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        controller.get().findViewById(button).performClick();
        // Idling runs the pending fragment commit from showTab, so the tab's WebView is in the
        // layout before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get().findViewById(webview);
    }

    private void assertView(String uri) {
        Intent intent = Web.started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }

    private void assertLogin(String aksi) {
        Intent intent = Web.started();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // aksi carries the logout link's query with a leading &, or is empty for the plain logout
        // path, e.g. /member/?action=daftar gives "&action=daftar".
        assertEquals(aksi, intent.getStringExtra("aksi"));
    }

    private void assertLogsOut(WebView wv, String url, String aksi) {
        // Stored again each time because an earlier logout check removed it.
        prefs.edit().putString("LOGGED", "budi").apply();
        // false: the WebView still loads the link while the tab clears LOGGED and starts
        // LoginActivity.
        assertFalse(Web.open(wv, url));
        assertFalse(prefs.contains("LOGGED"));
        assertLogin(aksi);
    }

    /** A link that no installed app handles does nothing. */
    private void assertNoApp(WebView wv, String url) {
        // checkActivities stays on for the rest of the test, so later checks in the same test also
        // run with no apps.
        Web.noApps();
        assertTrue(Web.open(wv, url));
        assertNull(Web.started());
    }

    /**
     * A failed image leaves the page, a failed page shows the notice; relogin loads the tab's page
     * again, restart recreates the screen.
     */
    private void assertReloginAndRestart(WebView wv, String page) {
        // The image error must not replace the page; only the main-frame error loads the notice.
        Web.failPart(wv, "https://app.aldalix.com/img/logo.png");
        assertTrue(Web.loaded(wv).matches(page));
        Web.fail(wv, "https://app.aldalix.com/member/");
        assertEquals(Web.NOTIF, Web.loaded(wv));
        // relogin returns true and loads the tab's own page again over the notice.
        assertTrue(Web.open(wv, "https://app.aldalix.com/member/relogin"));
        assertTrue(Web.loaded(wv).matches(page));

        LoginActivity before = controller.get();
        assertTrue(Web.open(wv, "https://app.aldalix.com/member/restart"));
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the controller holds a different LoginActivity, so restart recreated the
        // screen.
        assertNotSame(before, controller.get());
    }

    @Test
    public void homeTab() {
        WebView wv = open(R.id.tab_home, R.id.webview_home);
        // Dots are escaped for the regex; the trailing number is matched only as digits.
        String page = "https://app\\.aldalix\\.com/member/home\\?\\d+";
        assertTrue(Web.loaded(wv).matches(page));

        // mailto: is handed to another app through ACTION_VIEW while the page stays.
        assertTrue(Web.open(wv, "mailto:cs@aldalix.com"));
        assertView("mailto:cs@aldalix.com");

        // Set first so the test sees the city link reset it, which makes MainActivity subscribe
        // the new city on its next launch.
        prefs.edit().putBoolean("already_subscribed", true).apply();
        // The city link stays in the WebView and stores its kota_id, here 7.
        assertFalse(Web.open(wv, "https://app.aldalix.com/member/kota?kota_id=7"));
        assertEquals("7", prefs.getString("KOTAID", null));
        assertFalse(prefs.getBoolean("already_subscribed", true));

        assertLogsOut(wv, "https://app.aldalix.com/member/logout", "");
        // A member link with an action also logs out, passing "&action=daftar" on.
        assertLogsOut(wv, "https://app.aldalix.com/member/?action=daftar", "&action=daftar");

        // A host that merely ends in the app's domain name is not the app host: the link is
        // swallowed and starts nothing.
        assertTrue(Web.open(wv, "https://xaldalix.com/member/home"));
        assertNull(Web.started());
        assertNoApp(wv, "tel:0800123");
        // The home tab checks errors only, without the relogin and restart paths.
        Web.failPart(wv, "https://app.aldalix.com/img/logo.png");
        assertTrue(Web.loaded(wv).matches(page));
        Web.fail(wv, "https://app.aldalix.com/member/home");
        assertEquals(Web.NOTIF, Web.loaded(wv));
    }

    @Test
    public void cartTab() {
        WebView wv = open(R.id.tab_keranjang, R.id.webview_keranjang);
        String page = "https://app\\.aldalix\\.com/member/cart\\?\\d+";
        assertTrue(Web.loaded(wv).matches(page));
        // In the cart tab an outside https link opens through ACTION_VIEW instead of being
        // swallowed.
        assertTrue(Web.open(wv, "https://wa.me/62811"));
        assertView("https://wa.me/62811");
        // The cart page with kota_id stays in the WebView and stores 3.
        assertFalse(Web.open(wv, "https://app.aldalix.com/member/cart?kota_id=3"));
        assertEquals("3", prefs.getString("KOTAID", null));
        assertLogsOut(wv, "https://app.aldalix.com/member/logout", "");
        assertNoApp(wv, "tel:0800123");
        assertReloginAndRestart(wv, page);
    }

    @Test
    public void ordersTab() {
        WebView wv = open(R.id.tab_transaksi, R.id.webview_orders);
        String page = "https://app\\.aldalix\\.com/member/orders\\?\\d+";
        assertTrue(Web.loaded(wv).matches(page));
        assertTrue(Web.open(wv, "https://wa.me/62811"));
        assertView("https://wa.me/62811");
        // In the orders tab the mulai action logs out and is passed on as aksi.
        assertLogsOut(wv, "https://app.aldalix.com/member/?action=mulai", "&action=mulai");
        // A generic outside host is swallowed here, while the earlier chat link was handed to an
        // app.
        assertTrue(Web.open(wv, "https://elsewhere.example/orders"));
        assertNoApp(wv, "mailto:cs@aldalix.com");
        assertReloginAndRestart(wv, page);
    }

    @Test
    public void accountTab() {
        WebView wv = open(R.id.tab_akun, R.id.webview_akun);
        String page = "https://app\\.aldalix\\.com/member/akun\\?\\d+";
        assertTrue(Web.loaded(wv).matches(page));
        // The map link starts PetaActivity and stores kota_id 2, yet returns false, so the WebView
        // also loads it.
        assertFalse(Web.open(wv, "https://app.aldalix.com/member/peta?kota_id=2"));
        assertEquals(PetaActivity.class.getName(), Web.started().getComponent().getClassName());
        assertEquals("2", prefs.getString("KOTAID", null));
        // The account tab logs out on the login action, passing "&action=login" on.
        assertLogsOut(wv, "https://app.aldalix.com/member/?action=login", "&action=login");
        assertNoApp(wv, "tel:0800123");
        assertReloginAndRestart(wv, page);
    }
}
