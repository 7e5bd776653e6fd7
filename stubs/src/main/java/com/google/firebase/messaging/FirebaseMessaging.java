// Stand-in for firebase-messaging FirebaseMessaging, because the push service (Firebase Cloud Messaging) is not on this host.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

/** The registration token is made on this device, once per process. */
public final class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final TaskCompletionSource<String> token = new TaskCompletionSource<>();

    private FirebaseMessaging() {
        // Ready at once; the library fetches the token from FCM.
        token.setResult(UUID.randomUUID().toString().replace("-", ""));
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public Task<String> getToken() {
        return token.getTask();
    }
}
