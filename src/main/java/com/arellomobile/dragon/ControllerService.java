package com.arellomobile.dragon;

import android.app.Activity;

/**
 * Game service registered for the engine under DragonService.CONTROLLER.
 */
public class ControllerService {
    /**
     * The code the engine looks this service up by.
     */
    public static final int ID = DragonService.CONTROLLER;
    private Activity gameActivity = null;

    /**
     * Keeps the activity it was created for.
     */
    public ControllerService(Activity activity) {
        gameActivity = activity;
    }
}
