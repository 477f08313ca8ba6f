/*
 * Tests PetaActivity: the location permission request on create, the map page load, how its
 * WebViewClient routes links, and what load and SSL errors show. JUnit makes a new instance per
 * test, so each test gets a fresh activity from the fields.
 */
package com.aldalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PetaActivityTest {

    private final PetaActivity peta = Robolectric.buildActivity(PetaActivity.class).setup().get();
    private final WebView wv = peta.findViewById(R.id.webview_peta);

    @Test
    public void asksForLocationAndLoadsTheMap() {
        assertTrue(Arrays.asList(shadowOf(peta).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Only the digits after the final & are checked, since that number is not fixed.
        assertTrue(Web.loaded(wv).matches("https://app\\.service\\.example/member/peta\\?action=update&\\d+"));
    }

    @Test
    public void routesLinks() {
        // Drops the start recorded for the location request so the next one popped is the dial
        // intent.
        Web.started(); // the location request
        // A tel: link returns true: the page stays, and an ACTION_VIEW intent carries the link.
        assertTrue(Web.open(wv, "tel:0800123"));
        Intent dial = Web.started();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:0800123", dial.getDataString());

        // The account path returns false, so the WebView also loads it, and opens LoginActivity
        // with the akun extra, which picks the account tab there.
        assertFalse(Web.open(wv, "https://app.service.example/member/akun"));
        Intent login = Web.started();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.hasExtra("akun"));

        // The map page with parameters stays in the WebView; other hosts are swallowed and start
        // nothing.
        assertFalse(Web.open(wv, "https://app.service.example/member/peta?toko=3"));
        assertTrue(Web.open(wv, "https://elsewhere.example/page"));
        assertNull(Web.started());

        Web.noApps();
        // Once an unhandled start throws, tel: still returns true and nothing is recorded, so the
        // screen catches the failure.
        assertTrue(Web.open(wv, "tel:0800123"));
        assertNull(Web.started());
    }

    @Test
    public void errorsShowNoticeOrUpdateDialog() {
        // A sub-resource error leaves the map page as loaded; only a main-frame error swaps in the
        // local notice page.
        Web.failPart(wv, "https://app.service.example/img/logo.png");
        assertTrue(Web.loaded(wv).startsWith("https://app.service.example/member/peta?"));
        Web.fail(wv, "https://app.service.example/member/peta");
        assertEquals(Web.NOTIF, Web.loaded(wv));

        // Null error and handler are passed, so showing the dialog needs neither.
        shadowOf(wv).getWebViewClient().onReceivedSslError(wv, null, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
