package com.arellomobile.dragon;

import android.app.Activity;

/**
 * Game service registered for the engine under DragonService.ADS.
 */
public class AdsService {
    /**
     * The code the engine looks this service up by.
     */
    public static final int ID = DragonService.ADS;
    private Activity gameActivity = null;

    /**
     * Keeps the activity it was created for.
     */
    public AdsService(Activity activity) {
        gameActivity = activity;
    }
}
