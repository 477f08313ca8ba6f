/*
 * Covers LoginActivity's two paths: without LOGGED, the sign-in page loads with the stored UUID
 * and FCMID and its client decides each link; with LOGGED, a tab shows at once.
 */
package com.aldalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;

import com.aldalix.ui.akun.AkunFragment;
import com.aldalix.ui.home.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Same file LoginActivity reads; Robolectric gives each test a fresh application, so values do
     * not carry between tests.
     */
    private final SharedPreferences prefs = Web.prefs("com.aldalix");

    private LoginActivity start(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private Object tab(LoginActivity login) {
        return login.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void signInShowsTheHomeTab() {
        // Stored before start because onCreate reads them only once, to build the sign-in URL.
        prefs.edit().putString("UUID", "u-1").putString("FCMID", "t-1").apply();
        LoginActivity login = start(new Intent().putExtra("aksi", "&action=daftar"));
        WebView wv = login.findViewById(R.id.webview_login);
        assertEquals("https://app.aldalix.com/member/login?uuid=u-1&fcmid=t-1&action=daftar", Web.loaded(wv));
        assertEquals(View.GONE, login.findViewById(R.id.menu).getVisibility());

        // An off-host link is swallowed and, even carrying a logged parameter, stores nothing.
        assertTrue(Web.open(wv, "https://elsewhere.example/?logged=x"));
        // An on-host page without logged returns false, so the WebView loads it itself.
        assertFalse(Web.open(wv, "https://app.aldalix.com/member/lupa"));
        assertFalse(prefs.contains("LOGGED"));

        assertTrue(Web.open(wv, "https://app.aldalix.com/member/masuk?logged=budi"));
        assertEquals("budi", prefs.getString("LOGGED", null));
        assertEquals(View.GONE, wv.getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.menu).getVisibility());
        // showTab's commit is still pending until this runs, so the container would be empty
        // before it.
        login.getSupportFragmentManager().executePendingTransactions();
        assertTrue(tab(login) instanceof HomeFragment);
    }

    @Test
    public void signedInOpensTabsAtOnce() {
        prefs.edit().putString("LOGGED", "budi").apply();
        assertTrue(tab(start(new Intent())) instanceof HomeFragment);
        // Each start builds a new activity; the empty akun value still selects the account tab.
        assertTrue(tab(start(new Intent().putExtra("akun", ""))) instanceof AkunFragment);
    }
}
