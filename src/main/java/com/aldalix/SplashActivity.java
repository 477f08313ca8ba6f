/*
 * Shows the splash layout for three seconds, then starts MainActivity and finishes itself. The
 * pending runnable is kept in fields so a back press can cancel the launch before it fires.
 */
package com.aldalix;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

public class SplashActivity extends Activity {

    public Handler handler;
    public Runnable runnable;

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if(handler != null) {
            // Removing the callback keeps MainActivity from opening after the user has backed out
            // of the splash screen.
            handler.removeCallbacks(runnable);
        }

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.hijau_toska));
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.hijau_toska));
        }

        setContentView(R.layout.activity_splash);

        // A Handler created with no argument uses the calling thread's looper, which here is the
        // main thread.
        handler = new Handler();
        runnable = () -> {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        };
        handler.postDelayed(runnable, 3000);
    }
}
