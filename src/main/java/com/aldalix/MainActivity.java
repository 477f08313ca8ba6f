/*
 * On launch, makes sure a random UUID is stored in the "com.aldalix" preferences, starts Firebase,
 * forces light mode and sets the bar colours. If a city ID is stored under KOTAID and the
 * notification setting is on, it subscribes once to a messaging topic named by that ID, and it
 * then hides the action bar and opens LoginActivity. The exitPressed flag links back presses: the
 * first one arms it and shows a toast, and a second one before the timed reset calls
 * AppExit.exit().
 */
package com.aldalix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Objects;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {

    public SharedPreferences preferences;
    /**
     * True only between a first back press and the reset posted three seconds later.
     */
    public boolean exitPressed = false;

    @Override
    public void onBackPressed() {
        if (exitPressed) {
            AppExit.exit();
        } else {
            exitPressed = true;

            Toast.makeText(this, "Tekan sekali lagi untuk keluar", Toast.LENGTH_SHORT).show();

            // A second back press within 3 seconds exits the app
            Handler handler = new Handler(Looper.getMainLooper());
            // The reset runs on the main looper, the same thread that calls onBackPressed, so the
            // flag is never read and written on two threads at once.
            handler.postDelayed(() -> exitPressed = false, 3000);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = getSharedPreferences("com.aldalix", Context.MODE_PRIVATE);
        // Setup runs only when no UUID is stored, so the ID stays the same across launches.
        // Passing null to putString removes LOGGED, so no earlier LOGGED value survives.
        if (preferences.getString("UUID", null) == null) {
            preferences = getSharedPreferences("com.aldalix", Context.MODE_PRIVATE);
            String uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("UUID", uuid);
            editor.putString("LOGGED", null);
            // apply writes to disk later, but the in-memory values change at once, so later reads
            // in onCreate already see the new UUID.
            editor.apply();
        }
        FirebaseApp.initializeApp(this);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.deep_blue));
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.deep_blue));
        }

        setContentView(R.layout.activity_main);

        preferences = getSharedPreferences("com.aldalix", Context.MODE_PRIVATE);
        String dataKOTA = preferences.getString("KOTAID", null);
        if (dataKOTA != null) {
            SharedPreferences sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
            // The default is true, so if no setting has been saved, notifications count as
            // enabled.
            Boolean subs = sharedPreferences.getBoolean("notification_state", true);

            // Subscribe to the city topic once while notifications are enabled
            if (subs) {
                if (!preferences.getBoolean("already_subscribed", false)) {
                    FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
                    preferences = getSharedPreferences("com.aldalix", Context.MODE_PRIVATE);
                    String kotaID = preferences.getString("KOTAID", null);
                    // The listener runs after onCreate has returned. already_subscribed is written
                    // only on success, so a failed subscription is tried again on the next launch.
                    firebaseMessaging.subscribeToTopic(kotaID).addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            SharedPreferences.Editor settingsEditor =
                                    getSharedPreferences("com.aldalix", Context.MODE_PRIVATE).edit();
                            settingsEditor.putBoolean("already_subscribed", true);
                            settingsEditor.apply();
                        }
                    });
                }
            }
        }

        ActionBar actionBar = getSupportActionBar();
        // requireNonNull throws if the theme provides no action bar.
        Objects.requireNonNull(actionBar).hide();
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // This activity is not finished, so it stays in the back stack behind LoginActivity.
        startActivity(intent);
    }
}
