package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for Flurry's analytics agent, which no package registry serves: a session is only
 * logged, nothing is sent anywhere.
 */
public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        android.util.Log.i("FlurryAgent", "session started");
    }

    public static void onEndSession(Context context) {
        android.util.Log.i("FlurryAgent", "session ended");
    }
}
