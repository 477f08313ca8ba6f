/*
 * Follows the chain of activity starts: each recorded Intent is built and set up, the main looper
 * is advanced, the view tree is printed, and the next recorded start becomes the next screen. The
 * loop ends when a screen starts nothing more.
 */
package com.aldalix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start (README: mvn -B test -Dtest=Launch), left out of the normal test run. It does the
 * phone's part: starts the launcher activity that the manifest names, lets the splash's 3 s pass,
 * starts each activity that the app asks for in turn, and prints each screen and what its WebViews
 * loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // 3100 ms lets a 3 s delayed post, such as the splash hand-off, run before the tree is
            // printed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
            System.out.println("screen: " + screen.getName());
            print(activity.getWindow().getDecorView());
            // Each call pops one recorded start; null ends the loop.
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    private static void print(View view) {
        // Hidden WebViews, such as the login one after showTab, are skipped, so only visible ones
        // report their last URL.
        if (view instanceof WebView && view.isShown()) {
            System.out.println("  WebView loaded: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            // Other groups are walked depth first; plain views print nothing.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
