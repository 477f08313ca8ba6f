/*
 * Kills the current process by its own pid, so no activity callbacks run.
 */
package com.aldalix;

import android.os.Process;

/**
 * Ends the app on MainActivity's second back press.
 */
public class AppExit {

    public static void exit() {
        Process.killProcess(Process.myPid());
    }
}
