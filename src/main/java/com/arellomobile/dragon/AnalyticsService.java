package com.arellomobile.dragon;

import android.app.Activity;

/**
 * Game service registered for the engine under DragonService.ANALYTICS.
 */
public class AnalyticsService {
    /**
     * The code the engine looks this service up by.
     */
    public static final int ID = DragonService.ANALYTICS;
    private Activity gameActivity = null;

    /**
     * Keeps the activity it was created for.
     */
    public AnalyticsService(Activity activity) {
        gameActivity = activity;
    }
}
