// Stand-in for Firebase's FirebaseApp (firebase-common). Firebase needs Google Play services and
// Google's servers, which this machine has not (README). It holds the app's context, under which
// the FirebaseMessaging stand-in keeps the device's topics.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp app;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /**
     * Never returns null, unlike Firebase when its options resource is missing.
     */
    public static FirebaseApp initializeApp(Context context) {
        if (app == null || app.context != context.getApplicationContext()) {
            app = new FirebaseApp(context.getApplicationContext());
        }
        return app;
    }

    public static FirebaseApp getInstance() {
        if (app == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized");
        }
        return app;
    }

    public Context getApplicationContext() {
        return context;
    }
}
