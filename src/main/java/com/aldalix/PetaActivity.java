/*
 * Shows a member map page in a WebView. It asks for location permission, turns on JavaScript,
 * geolocation, DOM storage and cache-first loading, and loads the page URL with the current epoch
 * second appended. The chrome client grants geolocation to every origin and grants camera capture
 * on request, and it drives a progress bar and a progress dialog. The view client sends special
 * links to outside apps, picking a given package when it is installed. Account, home and login
 * pages on the site also open LoginActivity, and other outside URLs are not loaded. A failed main
 * page from the site is swapped for a bundled HTML file.
 */
package com.aldalix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.time.Instant;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class PetaActivity extends Activity {

    /**
     * Shared by onCreate, the chrome client's progress callback and onDestroy.
     */
    public ProgressBar progressBar;
    public ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.hijau_toska));
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.hijau_toska));
        }
        String[] appPerm = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // The request is asynchronous, so the page loads without waiting for the user's answer.
        ActivityCompat.requestPermissions(this, appPerm, 0);

        setContentView(R.layout.activity_peta);
        progressBar = findViewById(R.id.progress);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Proses...");

        WebView wv = findViewById(R.id.webview_peta);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setGeolocationEnabled(true);
        wv.getSettings().setUseWideViewPort(true);
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setDatabaseEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        // This uses any cached copy, even an expired one. Because the URL loaded below ends with
        // the current second, a stored copy matches only a load made within that same second.
        wv.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        wv.getSettings().setAppCacheEnabled(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            wv.setTransitionGroup(true);
        }
        wv.getSettings().setSaveFormData(false);
        wv.clearFormData();
        wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        wv.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        wv.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Allows location for this origin without remembering the choice, so the callback
                // runs again on the next prompt.
                callback.invoke(origin, true, false);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    String[] requestedResources = request.getResources();
                    // Only video capture is granted, and only when it is among the requested
                    // resources.
                    for (String r : requestedResources) {
                        if (r.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                                request.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
                            }
                            break;
                        }
                    }
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                // show is called on every progress step, and calling it again while the dialog is
                // already showing changes nothing. At 100 both the bar and the dialog are hidden.
                progressDialog.show();
                if(newProgress==100){
                    progressBar.setVisibility(View.GONE);
                    progressDialog.setTitle(view.getTitle());
                    progressDialog.dismiss();
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                AlertDialog alertDialog = new AlertDialog.Builder(PetaActivity.this).create();
                alertDialog.setTitle("Peringatan!");
                alertDialog.setMessage("Update : WebView Sistem Android");
                // The positive button opens the store page for the system WebView package, and the
                // negative button only closes the dialog.
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (dialog, which) ->
                        startActivity(new Intent("android.intent.action.VIEW",
                                Uri.parse("market://details?id=com.google.android.webview"))));
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Tidak", (dialog, which) -> dialog.dismiss());
                alertDialog.show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                Intent intent1;
                if (url.contains("tel:")) {
                    intent1 = new Intent("android.intent.action.VIEW");
                    intent1.setData(Uri.parse(url));
                } else if (url.contains("mailto:")) {
                    intent1 = new Intent("android.intent.action.VIEW");
                    intent1.setData(Uri.parse(url));
                    // The package is set only when it is installed. Otherwise the system picks any
                    // app that handles the VIEW intent.
                    if(isPackageInstalled("com.google.android.gm")){
                        intent1.setPackage("com.google.android.gm");
                    }
                } else if (url.contains("wa.me")) {
                    intent1 = new Intent("android.intent.action.VIEW");
                    intent1.setData(Uri.parse(url));
                    if(isPackageInstalled("com.whatsapp")){
                        intent1.setPackage("com.whatsapp");
                    }
                } else if (url.contains("waze.com")) {
                    intent1 = new Intent("android.intent.action.VIEW");
                    intent1.setData(Uri.parse(url));
                    if(isPackageInstalled("com.waze")){
                        intent1.setPackage("com.waze");
                    }
                } else if (url.contains("youtube.com")) {
                    intent1 = new Intent("android.intent.action.VIEW");
                    intent1.setData(Uri.parse(url));
                    if(isPackageInstalled("com.google.android.youtube")){
                        intent1.setPackage("com.google.android.youtube");
                    }else if(isPackageInstalled("com.android.chrome")){
                        intent1.setPackage("com.android.chrome");
                    }
                } else if (url.contains("geo:")|url.contains("maps.google")) {
                    intent1 = new Intent("android.intent.action.VIEW");
                    intent1.setData(Uri.parse(url));
                    if(isPackageInstalled("com.google.android.apps.maps")){
                        intent1.setPackage("com.google.android.apps.maps");
                    }
                } else if (url.contains("market:")|url.contains("play.google")) {
                    intent1 = new Intent("android.intent.action.VIEW");
                    intent1.setData(Uri.parse(url));
                    if(isPackageInstalled("com.android.vending")){
                        intent1.setPackage("com.android.vending");
                    }else if(isPackageInstalled("com.android.chrome")){
                        intent1.setPackage("com.android.chrome");
                    }
                } else {
                    // Returning false lets the WebView load the URL itself. Account, home and
                    // login URLs also start LoginActivity with an empty "akun" extra, yet they
                    // still load here.
                    if(url.contains("service.example")){
                        if(url.contains("akun")|url.contains("home")|url.contains("login")){
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("akun", "");
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                        return false;
                    }
                    // Returning true for any other URL means the WebView does not load it.
                    return true;
                }
                try {
                    // Every special-link branch reaches this point, and the true return below
                    // keeps the WebView from loading the link as well.
                    startActivity(intent1);
                } catch (ActivityNotFoundException e) {
                    // No app handles the link, so the tap opens nothing.
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Uri url = null;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    url = request.getUrl();
                }else{
                    url = Uri.parse(String.valueOf(request));
                }
                // Only a failed main page from service.example is replaced with the bundled
                // notif.html. Failed images or scripts and errors for other hosts leave the page.
                if(url.toString().contains("service.example") && request.isForMainFrame()){
                    // The overview and wide-viewport settings are applied again before the bundled
                    // page loads, so it is laid out like the remote page.
                    wv.getSettings().setLoadWithOverviewMode(true);
                    wv.getSettings().setUseWideViewPort(true);
                    wv.loadUrl("file:///android_asset/notif.html");
                }
            }
        });

        // All three values are whole seconds since the epoch. For example,
        // 1234567890123 ms gives "1234567890".
        String UnixTimeFromMilis = String.valueOf(System.currentTimeMillis() / 1000);
        String UnixTimeInSeconds = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
        String InstantUnixTime;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            InstantUnixTime = String.valueOf(Instant.now().getEpochSecond());
        }else{
            InstantUnixTime = "";
        }

        // Use the first non-empty timestamp, falling back to a random number
        String dataUnixTime;
        if(!UnixTimeFromMilis.isEmpty()){
            dataUnixTime = UnixTimeFromMilis;
        }else if(!UnixTimeInSeconds.isEmpty()){
            dataUnixTime = UnixTimeInSeconds;
        }else if(!InstantUnixTime.isEmpty()){
            dataUnixTime = InstantUnixTime;
        }else{
            int random = new Random().nextInt(888888) + 999999;
            dataUnixTime = String.valueOf(random);
        }
        // The timestamp is appended with no parameter name, giving for example
        // ".../peta?action=update&1234567890".
        String url = "https://app.service.example/member/peta?action=update&";
        String fullUrl = url +  dataUnixTime;
        wv.loadUrl(fullUrl);
    }

    @Override
    protected void onDestroy() {
        // Dismissing the dialog here stops it from outliving its window if the activity is
        // destroyed while loading.
        progressDialog.dismiss();
        super.onDestroy();
    }

    @SuppressLint("QueryPermissionsNeeded")
    public final boolean isPackageInstalled(String pkg){
        // On Android 11 and later this list holds only packages visible to this app. A package
        // that is installed but not visible therefore counts as absent, and the plain intent is
        // used.
        List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(pkg)) return true;
        }
        return false;
    }
}
