package com.arellomobile.gameengine;

import android.app.Activity;

/**
 * Engine service registered by GameActivity; the engine reaches it through AndroidService.
 */
public class UtilsService {
    /**
     * Keeps the activity it was created for.
     */
    private Activity activity = null;

    public UtilsService(Activity activity) {
        this.activity = activity;
    }
}
