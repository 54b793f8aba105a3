package com.arellomobile.dragon;

import android.app.Activity;

/**
 * The engine's device information, registered again under the game's own code.
 */
public class DeviceInfoService extends com.arellomobile.gameengine.DeviceInfoService {
    /**
     * The game's own code, so this service is found under DEVICE_INFO.
     */
    public static final int ID = DragonService.DEVICE_INFO;

    public DeviceInfoService(Activity activity) {
        super(activity);
    }
}
