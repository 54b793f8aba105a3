/*
 * Stand-in for the Unity Ads service (not rebuilt here; shows no ads): keeps the game id and the
 * current activity.
 */
package com.unity3d.ads.android;

import android.app.Activity;

public final class UnityAds {
    public static String gameId = null;
    public static Activity currentActivity = null;

    public static void init(Activity activity, String gameId) {
        UnityAds.gameId = gameId;
        currentActivity = activity;
    }

    public static void changeActivity(Activity activity) {
        currentActivity = activity;
    }
}
