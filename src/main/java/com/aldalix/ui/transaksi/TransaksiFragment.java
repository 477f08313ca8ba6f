/*
 * Hosts the member orders web page in a WebView and decides where every link the page opens should
 * go. onCreateView starts by calling getLoggedUser, which sets the prefs field, then builds the
 * orders URL with a per-second timestamp and configures the WebView. It installs a chrome client
 * that tracks loading in a progress bar and a progress dialog, and a view client that routes
 * links. That client passes external links to other apps, reloads or recreates on two keywords,
 * and lets site links load. Site links may store a city id or clear the login and start
 * LoginActivity, and both depend on prefs already being set by the first call.
 */
package com.aldalix.ui.transaksi;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.aldalix.LoginActivity;
import com.aldalix.R;

import java.time.Instant;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * Shows the member orders page of app.aldalix.com in a WebView and decides, link by link,
 * whether the page loads it, another app opens it, or the login screen takes over.
 */
public class TransaksiFragment extends Fragment {

    public static final int REQUEST_INTERNET = 0;

    public ProgressBar progressBar;
    /**
     * Built in onCreateView on the activity context, shown on each progress callback and dismissed
     * at 100 and in onDestroyView, which therefore expects onCreateView to have run.
     */
    public ProgressDialog progressDialog;
    /**
     * Assigned only in getLoggedUser; the view client edits it for city ids and logout, so that
     * call has to happen before any link is handled.
     */
    public SharedPreferences prefs;

    /**
     * Adds the current Unix seconds as a bare query value, so two loads in different seconds ask
     * for different URLs even under the cache-first setting.
     */
    public final String buildOrdersUrl() {
        StringBuilder url = new StringBuilder("https://app.aldalix.com/member/orders?");
        // Dividing by 1000 truncates, for example 98765432 ms becomes "98765".
        String secondsSinceEpoch = String.valueOf(System.currentTimeMillis() / 1000L);
        String secondsSinceMillis = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        String secondsSinceInstant = "";

        // Instant requires API 26; on older devices this candidate remains an empty string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            secondsSinceInstant = String.valueOf(Instant.now().getEpochSecond());
        }

        // Takes the first non-empty candidate in the order division, TimeUnit, Instant, with a
        // random value only when all three are empty.
        String currentTime = secondsSinceEpoch;
        if (currentTime.isEmpty()) {
            if (!secondsSinceMillis.isEmpty()) {
                currentTime = secondsSinceMillis;
            } else if (!secondsSinceInstant.isEmpty()) {
                currentTime = secondsSinceInstant;
            } else {
                Random random = new Random();
                // nextInt(888888) returns 0 to 888887, and adding 999999 gives a value from 999999
                // to 1888886.
                currentTime = String.valueOf(random.nextInt(888888) + 999999);
            }
        }

        url.append(currentTime);
        return url.toString();
    }

    /**
     * Returns true only when some installed application's package name equals packageName
     * exactly. The match is case-sensitive, and the full list is fetched and scanned on every call.
     */
    public static boolean isAppInstalled(TransaksiFragment fragment, String packageName) {
        // Needs an attached fragment, since getActivity returns null otherwise; it is called only
        // from the view client while the page is showing.
        PackageManager pm = fragment.getActivity().getPackageManager();
        boolean app_installed;
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        app_installed = false;
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(packageName)) {
                app_installed = true;
                break;
            }
        }
        return app_installed;
    }

    /**
     * Does nothing beyond the super method.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Also dismisses the progress dialog, which would otherwise outlive the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        progressDialog.dismiss();
    }

    public final String getLoggedUser() {
        // Each call reloads the private preferences file into prefs; the return value is null when
        // "LOGGED" was never set or was removed.
        prefs = getActivity().getSharedPreferences("com.aldalix", Context.MODE_PRIVATE);
        return prefs.getString("LOGGED", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Used here only to assign prefs; the returned user is ignored.
        getLoggedUser();
        View root = inflater.inflate(R.layout.fragment_orders, container, false);

        WebView mWebView = root.findViewById(R.id.webview_orders);
        progressBar = root.findViewById(R.id.progress);
        // The dialog belongs to the activity, not the view hierarchy, hence the explicit dismiss
        // in onDestroyView.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Proses...");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.setTransitionGroup(true);
        }
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(buildOrdersUrl());
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Cached responses win even when stale; the timestamp from buildOrdersUrl is what gives
        // each reload a URL of its own.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.canGoBack();
        mWebView.goBack();

        // Stops saving form input and wipes any that was stored, so no earlier entries are offered
        // in this WebView.
        mWebView.getSettings().setSaveFormData(false);
        mWebView.clearFormData();
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setScrollbarFadingEnabled(true);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Every tick from 0 to 100 re-shows the bar and dialog; only a tick of exactly 100
                // hides them, so a load that stops earlier leaves them on screen.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
                progressDialog.show();
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                    progressDialog.setTitle(view.getTitle());
                    progressDialog.dismiss();
                }
                super.onProgressChanged(view, progress);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {

            // Branches are tried in order, and the first substring found anywhere in the URL wins.
            // A site link whose query holds "restart" or "youtube.com" takes that earlier branch.
            // Returning true keeps the WebView from loading the URL. Only aldalix.com
            // URLs return false, so a URL that matches no pattern is neither loaded nor opened. A
            // link that no installed app handles opens nothing.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Intent iLogin;
                Intent iSend;
                // All matching below uses substrings of the whole URL string rather than its
                // parsed scheme or host.
                String myUrl = request.getUrl().toString();
                boolean myBolHandled = true;

                if (myUrl.contains("tel:")) {
                    // Phone links get no package, so the system chooses the dialer; if nothing
                    // handles them the exception is caught and the link does nothing.
                    iSend = new Intent(Intent.ACTION_VIEW);
                    iSend.setData(Uri.parse(myUrl));
                    try {
                        startActivity(iSend);
                    } catch (ActivityNotFoundException e) {
                    }
                    return myBolHandled;

                } else if (myUrl.contains("mailto:")) {
                    iSend = new Intent(Intent.ACTION_VIEW);
                    iSend.setData(Uri.parse(myUrl));
                    // A pinned package limits the intent to that app; if it is not installed the
                    // intent stays implicit for any matching app.
                    if (isAppInstalled(TransaksiFragment.this, "com.google.android.gm")) {
                        iSend.setPackage("com.google.android.gm");
                    }
                    try {
                        startActivity(iSend);
                    } catch (ActivityNotFoundException e) {
                    }
                    return myBolHandled;

                } else if (myUrl.contains("wa.me")) {
                    iSend = new Intent(Intent.ACTION_VIEW);
                    iSend.setData(Uri.parse(myUrl));
                    if (isAppInstalled(TransaksiFragment.this, "com.whatsapp")) {
                        iSend.setPackage("com.whatsapp");
                    }
                    try {
                        startActivity(iSend);
                    } catch (ActivityNotFoundException e) {
                    }
                    return myBolHandled;

                } else if (myUrl.contains("waze.com")) {
                    iSend = new Intent(Intent.ACTION_VIEW);
                    iSend.setData(Uri.parse(myUrl));
                    if (isAppInstalled(TransaksiFragment.this, "com.waze")) {
                        iSend.setPackage("com.waze");
                    }
                    try {
                        startActivity(iSend);
                    } catch (ActivityNotFoundException e) {
                    }
                    return myBolHandled;

                } else if (myUrl.contains("youtube.com")) {
                    iSend = new Intent(Intent.ACTION_VIEW);
                    iSend.setData(Uri.parse(myUrl));
                    // Video links try the video app, then the browser package, then fall back to
                    // an implicit intent.
                    if (isAppInstalled(TransaksiFragment.this, "com.google.android.youtube")) {
                        iSend.setPackage("com.google.android.youtube");
                    } else if (isAppInstalled(TransaksiFragment.this, "com.android.chrome")) {
                        iSend.setPackage("com.android.chrome");
                    }
                    try {
                        startActivity(iSend);
                    } catch (ActivityNotFoundException e) {
                    }
                    return myBolHandled;

                } else if (myUrl.contains("geo:") || myUrl.contains("maps.google")) {
                    iSend = new Intent(Intent.ACTION_VIEW);
                    iSend.setData(Uri.parse(myUrl));
                    if (isAppInstalled(TransaksiFragment.this, "com.google.android.apps.maps")) {
                        iSend.setPackage("com.google.android.apps.maps");
                    }
                    try {
                        startActivity(iSend);
                    } catch (ActivityNotFoundException e) {
                    }
                    return myBolHandled;

                } else if (myUrl.contains("market:") || myUrl.contains("play.google")) {
                    iSend = new Intent(Intent.ACTION_VIEW);
                    iSend.setData(Uri.parse(myUrl));
                    // Store links try the store app, then the browser package, and otherwise let
                    // the system choose.
                    if (isAppInstalled(TransaksiFragment.this, "com.android.vending")) {
                        iSend.setPackage("com.android.vending");
                    } else if (isAppInstalled(TransaksiFragment.this, "com.android.chrome")) {
                        iSend.setPackage("com.android.chrome");
                    }
                    try {
                        startActivity(iSend);
                    } catch (ActivityNotFoundException e) {
                    }
                    return myBolHandled;

                } else if (myUrl.contains("relogin")) {
                    mWebView.getSettings().setLoadWithOverviewMode(true);
                    mWebView.getSettings().setUseWideViewPort(true);
                    // Reloads via buildOrdersUrl with a fresh timestamp instead of loading the
                    // clicked URL.
                    mWebView.loadUrl(buildOrdersUrl());
                    return myBolHandled;

                } else if (myUrl.contains("restart")) {
                    // The activity is rebuilt, which recreates this fragment's view and loads the
                    // orders page again through onCreateView.
                    getActivity().recreate();
                    return myBolHandled;

                } else if (myUrl.contains("aldalix.com")) {
                    // Only site URLs are left for the WebView to load, even when the login screen
                    // is started below.
                    myBolHandled = false;
                    if (myUrl.contains("kota_id")) {
                        Uri uri = Uri.parse(myUrl);
                        // The decoded value is read from the query; if "kota_id" occurs only
                        // outside the query this is null and null is stored.
                        String kotaid = uri.getQueryParameter("kota_id");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("KOTAID", kotaid);
                        editor.apply();
                        // The same editor commits a second time, resetting "already_subscribed"
                        // alongside the stored city id.
                        editor.putBoolean("already_subscribed", false);
                        editor.apply();
                    }
                    if (myUrl.contains("logout") || myUrl.contains("action=login") || myUrl.contains("action=daftar") || myUrl.contains("action=mulai")) {
                        if (getLoggedUser() != null) {
                            SharedPreferences.Editor editor = prefs.edit();
                            // A null value removes the key from SharedPreferences, so
                            // getLoggedUser returns null afterwards.
                            editor.putString("LOGGED", null);
                            editor.apply();
                        }
                        iLogin = new Intent(getActivity(), LoginActivity.class);
                        // The first matching action is used; a plain logout link sends an empty
                        // value, while one with "action=mulai" sends "&action=mulai".
                        String aksi = "";
                        if (myUrl.contains("action=login")) {
                            aksi = "&action=login";
                        } else if (myUrl.contains("action=daftar")) {
                            aksi = "&action=daftar";
                        } else if (myUrl.contains("action=mulai")) {
                            aksi = "&action=mulai";
                        }
                        Bundle extras = new Bundle();
                        extras.putString("aksi", aksi);
                        iLogin.putExtras(extras);
                        startActivity(iLogin);
                        // Zero for both animation ids opens the login screen with no transition.
                        getActivity().overridePendingTransition(0, 0);
                    }
                }

                return myBolHandled;

            }

            // A failed main page from aldalix.com is replaced with the bundled notif.html.
            // Failed images or scripts and errors from other hosts leave the page as it is.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Uri myUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    myUri = request.getUrl();
                } else {
                    // Before API 21 the URL is built by parsing the request's string form.
                    myUri = Uri.parse(String.valueOf(request));
                }
                String myUrl = myUri.toString();
                // Only main-frame failures are handled here, so failed images and scripts do not
                // replace the page.
                if (myUrl.contains("aldalix.com") && request.isForMainFrame()) {
                    mWebView.getSettings().setLoadWithOverviewMode(true);
                    mWebView.getSettings().setUseWideViewPort(true);
                    String html_url = "file:///android_asset/notif.html";
                    // The fallback is read from the app's bundled assets and needs no network.
                    mWebView.loadUrl(html_url);
                }
            }

        });

        return root;
    }

}
