package com.arellomobile.dragon;

import android.app.Activity;

/**
 * Game service registered for the engine under DragonService.APP_DATA.
 */
public class AppDataService {
    /**
     * The code the engine looks this service up by.
     */
    public static final int ID = DragonService.APP_DATA;
    private Activity gameActivity = null;

    /**
     * Keeps the activity it was created for.
     */
    public AppDataService(Activity activity) {
        gameActivity = activity;
    }
}
