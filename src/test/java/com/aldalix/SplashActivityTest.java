/*
 * Checks SplashActivity's delayed hand-off: it sets a content view, starts MainActivity and
 * finishes once the main looper passes 3 s, and a back press before then cancels the start.
 */
package com.aldalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void opensMainActivityAfterThreeSeconds() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(shadowOf(splash).getContentView());

        // 2900 ms is just short of the delay, so nothing has started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(Web.started());
        assertFalse(splash.isFinishing());

        // 200 ms more makes 3100 ms, past the delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(), Web.started().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backCancelsTheStart() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.onBackPressed();
        // Idling 5 s, well past the delay, shows the pending start was removed rather than
        // postponed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(Web.started());
        assertTrue(splash.isFinishing());
    }
}
