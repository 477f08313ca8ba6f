/*
 * Shows the member account page in a WebView and decides where each link the page opens should go.
 * buildAkunUrl adds the current epoch seconds as the query. onCreateView sets up the WebView, a
 * progress bar and a progress dialog, which the chrome client drives from load progress. The
 * WebViewClient sends phone, mail, chat, map, video and store links to outside apps, with
 * isAppInstalled choosing the target package. It reloads the page or recreates the screen on
 * marker words. For the app's own host it stores a city id in shared preferences or opens the
 * login or map screen.
 */
package com.aldalix.ui.akun;

import android.annotation.SuppressLint;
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
import com.aldalix.PetaActivity;
import com.aldalix.R;

import java.time.Instant;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class AkunFragment extends Fragment {

    /**
     * Filled from the activity the first time a link carries kota_id or a session action. The file
     * name matches the one HomeFragment uses, so both screens read and write the same KOTAID and
     * LOGGED keys.
     */
    public SharedPreferences prefs;
    public static final int DEFAULT_INT = 0;
    public ProgressBar progressBar;
    /**
     * Created in onCreateView, shown and hidden by the chrome client, and dismissed in
     * onDestroyView.
     */
    public ProgressDialog progressDialog;
    /**
     * Returns the account URL with epoch seconds as a bare, keyless query. For example, at
     * 1,700,000,000,123 ms the query is 1700000000. The three time sources give the same seconds
     * value. A later source is used only when the earlier strings are empty, and the random number
     * only when all three are empty.
     */
    public final String buildAkunUrl() {
        String url = "https://app.aldalix.com/member/akun?";
        String currentTime1 = String.valueOf(System.currentTimeMillis() / 1000L);
        String currentTime2 = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        // Instant needs API 26, so older devices get an empty string here and this source cannot
        // be chosen.
        String currentTime3 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? String.valueOf(Instant.now().getEpochSecond())
                : "";
        String currentTime = currentTime1;
        if (currentTime.isEmpty()) {
            currentTime = currentTime2;
            if (currentTime.isEmpty()) {
                if (!currentTime3.isEmpty()) {
                    currentTime = currentTime3;
                } else {
                    // Fallback acak numeric jika semua kosong
                    currentTime = String.valueOf(new Random().nextInt(888888) + 999999);
                }
            }
        }
        url += currentTime;
        return url;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_akun, container, false);
        progressBar = root.findViewById(R.id.progress);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Proses...");

        WebView akunWebView = root.findViewById(R.id.webview_akun);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Makes activity transitions move the WebView as a single unit. The method exists from
            // API 21, hence the guard.
            akunWebView.setTransitionGroup(true);
        }
        akunWebView.getSettings().setJavaScriptEnabled(true);
        final String urlAkun = buildAkunUrl();
        akunWebView.loadUrl(urlAkun);

        akunWebView.getSettings().setUseWideViewPort(true);
        akunWebView.getSettings().setLoadWithOverviewMode(true);
        akunWebView.getSettings().setDatabaseEnabled(true);
        akunWebView.getSettings().setDomStorageEnabled(true);
        // A stale cached copy is used before going to the network. The timestamp query makes the
        // top-level URL differ from one created in an earlier second, so that page does not hit an
        // old cache entry.
        akunWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        akunWebView.getSettings().setAppCacheEnabled(true);
        akunWebView.canGoBack();
        akunWebView.goBack();
        // Form entries are neither saved nor offered back, and the clear call removes any that
        // were stored earlier.
        akunWebView.getSettings().setSaveFormData(false);
        akunWebView.clearFormData();
        akunWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        akunWebView.setScrollbarFadingEnabled(true);

        akunWebView.setWebChromeClient(new WebChromeClient() {
            // Runs repeatedly while a page loads. Each call shows the bar and the dialog again,
            // and only a call with exactly 100 hides both and sets the dialog title to the page
            // title.
            public void onProgressChanged(WebView view, int progress) {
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

        akunWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                Intent intent = null;
                if (url.contains("tel:")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                } else if (url.contains("mailto:")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // The intent is pinned to a package only when that package is installed.
                    // Otherwise the system picks a handler for the URI.
                    if (isAppInstalled(AkunFragment.this, "com.google.android.gm")) {
                        intent.setPackage("com.google.android.gm");
                    }
                } else if (url.contains("wa.me")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    if (isAppInstalled(AkunFragment.this, "com.whatsapp")) {
                        intent.setPackage("com.whatsapp");
                    }
                } else if (url.contains("waze.com")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    if (isAppInstalled(AkunFragment.this, "com.waze")) {
                        intent.setPackage("com.waze");
                    }
                } else if (url.contains("youtube.com")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    if (isAppInstalled(AkunFragment.this, "com.google.android.youtube")) {
                        intent.setPackage("com.google.android.youtube");
                    } else if (isAppInstalled(AkunFragment.this, "com.android.chrome")) {
                        intent.setPackage("com.android.chrome");
                    }
                } else if (url.contains("geo:") || url.contains("maps.google")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    if (isAppInstalled(AkunFragment.this, "com.google.android.apps.maps")) {
                        intent.setPackage("com.google.android.apps.maps");
                    }
                } else if (url.contains("market:") || url.contains("play.google")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    if (isAppInstalled(AkunFragment.this, "com.android.vending")) {
                        intent.setPackage("com.android.vending");
                    } else if (isAppInstalled(AkunFragment.this, "com.android.chrome")) {
                        intent.setPackage("com.android.chrome");
                    }
                } else if (url.contains("relogin")) {
                    // Loads the account page again with a fresh timestamp instead of the tapped
                    // URL. Returning true keeps the WebView off the relogin URL itself.
                    akunWebView.getSettings().setLoadWithOverviewMode(true);
                    akunWebView.getSettings().setUseWideViewPort(true);
                    akunWebView.loadUrl(buildAkunUrl());
                    return true;
                } else if (url.contains("restart")) {
                    // Recreating the host activity rebuilds this fragment, so the page loads again
                    // from scratch.
                    getActivity().recreate();
                    return true;
                } else if (isAppHost(request.getUrl())) {
                    // DETEKSI KOTA_ID DI SINI!
                    if (url.contains("kota_id")) {
                        // Reached only for the app's domain or one of its subdomains. A kota_id
                        // value replaces any stored KOTAID, and already_subscribed is reset to
                        // false. A parameter with no value gives null, and putting null removes
                        // the key.
                        Uri uri = Uri.parse(url);
                        String kotaId = uri.getQueryParameter("kota_id");
                        if (prefs == null) {
                            prefs = getActivity().getSharedPreferences("com.aldalix", Context.MODE_PRIVATE);
                        }
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("KOTAID", kotaId);
                        editor.apply();
                        editor.putBoolean("already_subscribed", false);
                        editor.apply();
                    }
                    // PEMANGGILAN LOGINACTIVITY BERDASARKAN AKSI
                    if (url.contains("logout") || url.contains("action=login") || url.contains("action=daftar") || url.contains("action=mulai")) {
                        // Session links first remove LOGGED (putting null removes the entry), then
                        // open LoginActivity.
                        prefs = getActivity().getSharedPreferences("com.aldalix", Context.MODE_PRIVATE);
                        if (prefs.getString("LOGGED", null) != null) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("LOGGED", null);
                            editor.apply();
                        }
                        intent = new Intent(getActivity(), LoginActivity.class);
                        String aksi = "";
                        // The action is passed as a ready-made query fragment. For example, a URL
                        // with action=daftar gives "&action=daftar", and a bare logout gives "".
                        // When several actions appear, login wins over daftar, and daftar wins
                        // over mulai.
                        if (url.contains("action=login")) aksi = "&action=login";
                        else if (url.contains("action=daftar")) aksi = "&action=daftar";
                        else if (url.contains("action=mulai")) aksi = "&action=mulai";
                        // Kirim parameter aksi ke LoginActivity
                        Bundle b = new Bundle();
                        b.putString("aksi", aksi);
                        intent.putExtras(b);
                        startActivity(intent);
                    } else if (url.contains("peta?")) {
                        intent = new Intent(getActivity(), PetaActivity.class);
                        startActivity(intent);
                    } else {
                        // Other pages on the app's own host load inside the WebView as usual.
                        return false;
                    }
                    // Removes the animation for the activity just started. Returning false after
                    // that still lets the WebView load the tapped URL underneath.
                    getActivity().overridePendingTransition(0, 0);
                    return false;
                } else {
                    // Any other host that matched none of the branches above is dropped: true
                    // stops the load, and no intent is sent.
                    return true;
                }
                // Reached only from the outside-app branches, each of which has set intent.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app handles the link, so the tap opens nothing.
                }
                // True keeps the external link out of the WebView, whether or not an app took it.
                return true;
            }

            @SuppressLint("NewApi")
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Uri url;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    url = request.getUrl();
                } else {
                    url = Uri.parse(String.valueOf(request));
                }
                String uri = url.toString();
                if (uri.contains("aldalix.com") && request.isForMainFrame()) {
                    // The viewport settings are set again before the local page loads, so the
                    // notice page fits the screen width.
                    akunWebView.getSettings().setLoadWithOverviewMode(true);
                    akunWebView.getSettings().setUseWideViewPort(true);
                    akunWebView.loadUrl("file:///android_asset/notif.html");
                }
            }
        });
        return root;
    }

    /**
     * Matches the bare domain or any subdomain, ignoring case. A host that only ends in the domain
     * text without a dot before it does not match. A null URI, or one without a host such as tel:
     * or mailto:, gives false.
     */
    private static boolean isAppHost(Uri uri) {
        String host = uri == null ? null : uri.getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("aldalix.com") || host.endsWith(".aldalix.com");
    }

    /**
     * Scans every installed application and compares package names exactly. The fragment must be
     * attached, because getActivity is dereferenced. It is called once or twice per tapped
     * external link.
     */
    public static boolean isAppInstalled(AkunFragment fragment, String packageName){
        PackageManager pm=fragment.getActivity().getPackageManager();
        boolean installed=false;
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            if (info.packageName.equals(packageName)) {
                installed=true;
                break;
            }
        }
        return installed;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog belongs to the activity window, so it is closed when the view goes. The next
        // onCreateView makes a new one.
        progressDialog.dismiss();
    }
}
