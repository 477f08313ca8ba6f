/*
 * Shows the member home page in a WebView and decides, for each link the page opens, whether the
 * WebView loads it, an outside app opens it, or it is dropped. onCreateView loads the page with an
 * epoch-second query and wires a chrome client that drives a progress bar and dialog. It also sets
 * a WebViewClient whose two shouldOverrideUrlLoading overloads both go through handleUrl.
 * handleUrl stores a city id in the same preferences file the account screen writes, and opens
 * LoginActivity for session actions.
 */
package com.aldalix.ui.home;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.aldalix.LoginActivity;
import com.aldalix.R;

import java.time.Instant;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class HomeFragment extends Fragment {

    /**
     * Filled from the activity the first time a link carries kota_id or a session action, and
     * shared by file name with the account screen.
     */
    public SharedPreferences prefs;
    public static final int DEFAULT_INT = 0;
    public ProgressBar progressBar;
    public ProgressDialog progressDialog;

    /**
     * Returns WebView's override flag: true stops the load, and false lets the WebView load the
     * URL. Substring checks run top to bottom and the first hit wins. There are no relogin,
     * restart or map branches here, so such same-host URLs just load in place.
     */
    private boolean handleUrl(Uri uri) {
        String url = uri.toString();

        Intent intent = null;

        if (url.contains("tel:")) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
        } else if (url.contains("mailto:")) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // The package is pinned only when installed. Otherwise the system picks a handler for
            // the URI.
            if (isAppInstalled(HomeFragment.this, "com.google.android.gm")) {
                intent.setPackage("com.google.android.gm");
            }
        } else if (url.contains("wa.me")) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            if (isAppInstalled(HomeFragment.this, "com.whatsapp")) {
                intent.setPackage("com.whatsapp");
            }
        } else if (url.contains("waze.com")) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            if (isAppInstalled(HomeFragment.this, "com.waze")) {
                intent.setPackage("com.waze");
            }
        } else if (url.contains("youtube.com")) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            if (isAppInstalled(HomeFragment.this, "com.google.android.youtube")) {
                intent.setPackage("com.google.android.youtube");
            } else if (isAppInstalled(HomeFragment.this, "com.android.chrome")) {
                intent.setPackage("com.android.chrome");
            }
        } else if (url.contains("geo:") || url.contains("maps.google")) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            if (isAppInstalled(HomeFragment.this, "com.google.android.apps.maps")) {
                intent.setPackage("com.google.android.apps.maps");
            }
        } else if (url.contains("market:") || url.contains("play.google")) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            if (isAppInstalled(HomeFragment.this, "com.android.vending")) {
                intent.setPackage("com.android.vending");
            } else if (isAppInstalled(HomeFragment.this, "com.android.chrome")) {
                intent.setPackage("com.android.chrome");
            }
        } else if (isAppHost(uri)) {
            // Cek param kota_id berapapun langsung simpan ke SharedPreferences (override setiap kali)
            if (url.contains("kota_id")) {
                // The kota_id value replaces the stored KOTAID every time, and already_subscribed
                // is reset to false. An empty parameter gives null, which removes the key.
                Uri uri2 = Uri.parse(url);
                String kotaId = uri2.getQueryParameter("kota_id");
                if (prefs == null) {
                    prefs = getActivity().getSharedPreferences("com.aldalix", Context.MODE_PRIVATE);
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("KOTAID", kotaId);
                editor.apply();
                editor.putBoolean("already_subscribed", false);
                editor.apply();
            }
            if (url.contains("logout") || url.contains("action=login") || url.contains("action=daftar") || url.contains("action=mulai")) {
                // Session links remove LOGGED before LoginActivity opens.
                prefs = getActivity().getSharedPreferences("com.aldalix", Context.MODE_PRIVATE);
                if (prefs.getString("LOGGED", null) != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("LOGGED", null);
                    editor.apply();
                }
                intent = new Intent(getActivity(), LoginActivity.class);
                // Ambil parameter aksi jika ada
                String aksi = "";
                // For example, a URL with action=mulai gives "&action=mulai", and a bare logout
                // gives "". login wins over daftar, and daftar wins over mulai.
                if (url.contains("action=login")) aksi = "&action=login";
                else if (url.contains("action=daftar")) aksi = "&action=daftar";
                else if (url.contains("action=mulai")) aksi = "&action=mulai";
                Bundle bundle = new Bundle();
                bundle.putString("aksi", aksi);
                intent.putExtras(bundle);
                startActivity(intent);
                // There is no transition animation. Returning false then lets the WebView load the
                // tapped URL behind the login screen.
                getActivity().overridePendingTransition(0, 0);
                return false;
            } else {
                // Other same-host pages load normally in the WebView.
                return false;
            }
        } else {
            // Any other host is dropped without an intent.
            return true;
        }
        // Reached only from the outside-app branches, where intent is set.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app handles the link, so the tap opens nothing.
        }
        // True keeps the external link out of the WebView, whether or not an app took it.
        return true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        progressBar = root.findViewById(R.id.progress);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Proses...");

        WebView viewHome = root.findViewById(R.id.webview_home);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            viewHome.setTransitionGroup(true);
        }
        viewHome.getSettings().setJavaScriptEnabled(true);
        // The same timestamp choice as the account screen: the three sources agree, a later one is
        // used only when the earlier strings are empty, and Instant needs API 26.
        String currentTime1 = String.valueOf(System.currentTimeMillis() / 1000L);
        String currentTime2 = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        String currentTime3 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? String.valueOf(Instant.now().getEpochSecond()) : "";
        String currentTime = currentTime1;
        if (currentTime.isEmpty()) {
            currentTime = currentTime2;
            if (currentTime.isEmpty()) {
                if (!currentTime3.isEmpty()) {
                    currentTime = currentTime3;
                } else {
                    currentTime = String.valueOf(new Random().nextInt(888888) + 999999);
                }
            }
        }
        // The query is just the seconds with no key, for example home?1700000000.
        viewHome.loadUrl("https://app.aldalix.com/member/home?"+currentTime);

        viewHome.canGoBack();
        viewHome.goBack();
        // Form entries are not saved, and stored ones are cleared.
        viewHome.getSettings().setSaveFormData(false);
        viewHome.clearFormData();
        viewHome.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        viewHome.setScrollbarFadingEnabled(true);
        viewHome.setWebChromeClient(new WebChromeClient() {
            // Every progress call shows the bar and dialog. Only exactly 100 hides them and titles
            // the dialog with the page title.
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
        viewHome.setWebViewClient(new WebViewClient() {

            // WebView calls this overload from API 24. Older versions call the String overload
            // below. Both pass to handleUrl, so links are handled the same way.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl());
            }

            @Override
            @Deprecated
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(Uri.parse(url));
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
                final String uri = url.toString();
                if (uri.contains("aldalix.com") && request.isForMainFrame()) {
                    // The viewport settings are set again so the local notice page fits the screen
                    // width.
                    viewHome.getSettings().setLoadWithOverviewMode(true);
                    viewHome.getSettings().setUseWideViewPort(true);
                    viewHome.loadUrl("file:///android_asset/notif.html");
                }
            }
        });
        return root;
    }

    /**
     * Accepts the bare domain or a dot-prefixed subdomain, ignoring case. Null URIs and hostless
     * ones such as tel: give false.
     */
    public static boolean isAppHost(Uri uri) {
        String host = uri == null ? null : uri.getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("aldalix.com") || host.endsWith(".aldalix.com");
    }

    /**
     * Linear scan of installed apps with an exact package-name match. It dereferences getActivity,
     * so the fragment must be attached.
     */
    public static boolean isAppInstalled(HomeFragment fragment, String packageName){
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
        // Closes the activity-owned dialog when the view is torn down. onCreateView creates a new
        // one.
        progressDialog.dismiss();
    }
}
