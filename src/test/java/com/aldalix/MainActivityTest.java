/*
 * Tests MainActivity's launch duties through the preferences it leaves behind: one kept UUID, the
 * start of LoginActivity, a city topic subscribed once per KOTAID, and a two-press exit. Topics
 * are read from the file the FirebaseMessaging stub keeps.
 */
package com.aldalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final SharedPreferences prefs = Web.prefs("com.aldalix");

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Empty set when no topic was ever subscribed.
     */
    private Set<String> topics() {
        return Web.prefs("com.google.firebase.messaging").getStringSet("topics", Collections.emptySet());
    }

    @Test
    public void launchKeepsOneUuidAndStartsLogin() {
        // On this first launch no UUID exists yet and the LOGGED set here is cleared; on the
        // second launch, with the UUID kept, LOGGED survives.
        prefs.edit().putString("LOGGED", "old").apply();
        MainActivity first = launch();
        String uuid = prefs.getString("UUID", null);
        assertNotNull(uuid);
        assertNull(prefs.getString("LOGGED", null));
        assertFalse(first.getSupportActionBar().isShowing());
        assertEquals(ContextCompat.getColor(first, R.color.deep_blue), first.getWindow().getStatusBarColor());
        // Web.started pops the recorded start, showing MainActivity hands on to LoginActivity.
        assertEquals(LoginActivity.class.getName(), Web.started().getComponent().getClassName());

        prefs.edit().putString("LOGGED", "budi").apply();
        launch();
        assertEquals(uuid, prefs.getString("UUID", null));
        assertEquals("budi", prefs.getString("LOGGED", null));
    }

    @Test
    public void subscribesToTheCityTopicOnce() {
        launch();
        // With no KOTAID stored nothing is subscribed and the flag is not needed.
        assertTrue(topics().isEmpty());

        prefs.edit().putString("KOTAID", "5").apply();
        launch();
        assertEquals(Set.of("5"), topics());
        // The flag stops a later launch from subscribing the same city again.
        assertTrue(prefs.getBoolean("already_subscribed", false));

        // A tab that stores a new city resets already_subscribed, so the next launch subscribes it.
        prefs.edit().putString("KOTAID", "7").putBoolean("already_subscribed", false).apply();
        launch();
        // Topics accumulate: the stub adds to the stored set, so the old city stays beside the new
        // one.
        assertEquals(Set.of("5", "7"), topics());
    }

    @Test
    public void failedOrDisabledSubscriptionIsNotMarked() {
        // An empty KOTAID makes the stub return a failed task, and a failed task leaves the flag
        // unset.
        prefs.edit().putString("KOTAID", "").apply();
        launch();
        assertFalse(prefs.getBoolean("already_subscribed", false));

        prefs.edit().putString("KOTAID", "5").apply();
        // With notification_state false in the settings file no subscription is made and the flag
        // stays false, so a later launch tries again.
        Web.prefs("settings").edit().putBoolean("notification_state", false).apply();
        launch();
        assertTrue(topics().isEmpty());
        assertFalse(prefs.getBoolean("already_subscribed", false));
    }

    @Test
    public void secondBackWithinThreeSecondsExits() {
        MainActivity main = launch();
        // The first press only shows the toast.
        main.onBackPressed();
        assertEquals("Tekan sekali lagi untuk keluar", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // 3100 ms is past the 3 s window, so this press counts as a first press again and shows a
        // second toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        main.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // 2000 ms falls inside the window, so this press exits; ShadowProcess records the kill
        // instead of ending the test JVM.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        main.onBackPressed();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
