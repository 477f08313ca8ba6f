// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the real client needs Google Play
// services and Google's servers (README). It keeps the device's subscribed topics in the app's
// SharedPreferences "com.google.firebase.messaging" (string set "topics") and fails a topic name
// that is empty or null.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    private final SharedPreferences topics;

    private FirebaseMessaging(Context context) {
        topics = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
    }

    /**
     * Records the topic locally and succeeds at once; Firebase completes the task only after its
     * servers answer.
     */
    public Task<Void> subscribeToTopic(String topic) {
        if (topic == null || topic.isEmpty()) {
            return new Task<>(false);
        }
        Set<String> subscribed = new HashSet<>(topics.getStringSet("topics", new HashSet<>()));
        subscribed.add(topic);
        topics.edit().putStringSet("topics", subscribed).apply();
        return new Task<>(true);
    }
}
