/*
 * Stand-in for the Flurry analytics service (not rebuilt here; no network): keeps whether a
 * session is open, and its key.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
    public static String apiKey = null;
    public static boolean sessionOpen = false;

    public static void onStartSession(Context context, String apiKey) {
        FlurryAgent.apiKey = apiKey;
        sessionOpen = true;
    }

    public static void onEndSession(Context context) {
        sessionOpen = false;
    }
}
