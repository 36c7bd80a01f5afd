package com.google.firebase;

import android.content.Context;

import standin.PushServices;

/**
 * Stand-in of the Firebase app: initialized with the app's options, Firebase's messaging hands
 * this install's token to the app's service for ACTION, where the options hold an API key and an
 * application id.
 */
public class FirebaseApp {

    public static final String ACTION = "com.google.firebase.MESSAGING_EVENT";

    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (options.apiKey != null && options.applicationId != null) {
            PushServices.startService(context, ACTION, "token", PushServices.register(context, "google"));
        }
        return new FirebaseApp(options);
    }
}
