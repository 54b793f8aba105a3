/*
 * Reports the default display's width and height in pixels and the device's ANDROID_ID secure
 * setting, all read through the activity given at construction.
 */
package com.arellomobile.gameengine;

import android.app.Activity;
import android.view.Display;

public class DeviceInfoService {

    /**
     * Must be non-null, since every method dereferences it.
     */
    private Activity gameActivity = null;

    public DeviceInfoService(Activity activity) {
        gameActivity = activity;
    }

    int getScreenWidth() {
        Display display = gameActivity.getWindowManager().getDefaultDisplay();
        return display.getWidth();
    }

    int getScreenHeight() {
        Display display = gameActivity.getWindowManager().getDefaultDisplay();
        return display.getHeight();
    }

    String getUDID() {
        return android.provider.Settings.Secure.getString(gameActivity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }
}
