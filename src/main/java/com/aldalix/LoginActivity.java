/*
 * Either shows a tab straight away or loads the sign-in page into a WebView whose client judges
 * every navigation. Both paths end in showTab, which hides that WebView, shows the tab bar and
 * swaps the fragment in the container, so the tab buttons wired first work in either case. The
 * preferences file holds LOGGED, UUID and FCMID, which MainActivity and the push service also
 * write.
 */
package com.aldalix;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.aldalix.ui.akun.AkunFragment;
import com.aldalix.ui.home.HomeFragment;
import com.aldalix.ui.keranjang.KeranjangFragment;
import com.aldalix.ui.transaksi.TransaksiFragment;

/**
 * Member login page, then the four tabs. The site signs a user in by sending the WebView to an
 * app-host link with a "logged" parameter, whose value is kept as LOGGED; with LOGGED stored the
 * tabs show at once, the account tab when the "akun" extra is given.
 */
public class LoginActivity extends AppCompatActivity {

    public SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Listeners are set before the sign-in check so the buttons work whichever branch runs;
        // every click builds a new fragment rather than reusing one.
        findViewById(R.id.tab_home).setOnClickListener(v -> showTab(new HomeFragment()));
        findViewById(R.id.tab_keranjang).setOnClickListener(v -> showTab(new KeranjangFragment()));
        findViewById(R.id.tab_transaksi).setOnClickListener(v -> showTab(new TransaksiFragment()));
        findViewById(R.id.tab_akun).setOnClickListener(v -> showTab(new AkunFragment()));

        preferences = getSharedPreferences("com.aldalix", Context.MODE_PRIVATE);
        // Any stored value, even an empty one, counts as signed in; only a missing key shows the
        // login page.
        if (preferences.getString("LOGGED", null) != null) {
            // Only the presence of the akun extra matters; its value is never read.
            showTab(getIntent().hasExtra("akun") ? new AkunFragment() : new HomeFragment());
            return;
        }

        WebView wv = findViewById(R.id.webview_login);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Links off the app host are swallowed: returning true means the WebView does not
                // load them and nothing else is started.
                if (!HomeFragment.isAppHost(uri)) {
                    return true;
                }
                String logged = uri.getQueryParameter("logged");
                // App-host pages without the parameter load normally in the WebView, such as
                // /member/lupa in the test.
                if (logged == null) {
                    return false;
                }
                // apply() writes to disk later, but later reads in this process already see the
                // new value.
                preferences.edit().putString("LOGGED", logged).apply();
                showTab(new HomeFragment());
                return true;
            }
        });
        // aksi is appended as is, so callers include its leading &; with UUID u-1, FCMID t-1 and
        // aksi "&action=daftar" the query ends uuid=u-1&fcmid=t-1&action=daftar. A missing UUID or
        // FCMID gives an empty value.
        String aksi = getIntent().getStringExtra("aksi");
        wv.loadUrl("https://app.aldalix.com/member/login?uuid=" + preferences.getString("UUID", "")
                + "&fcmid=" + preferences.getString("FCMID", "") + (aksi == null ? "" : aksi));
    }

    public void showTab(Fragment fragment) {
        // Hiding the login WebView even when it was never loaded leaves both branches in the same
        // layout state.
        findViewById(R.id.webview_login).setVisibility(View.GONE);
        findViewById(R.id.menu).setVisibility(View.VISIBLE);
        // commit() is asynchronous, so the fragment is attached on a later main-loop pass, not on
        // return.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
