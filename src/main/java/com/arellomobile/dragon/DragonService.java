/*
 * Integer codes under which the game's own services are keyed in the AndroidService locator,
 * numbered consecutively from AndroidService.USER_SERVICE up to USER_SERVICE + 8.
 */
package com.arellomobile.dragon;

import com.arellomobile.gameengine.AndroidService;

/**
 * Codes of the game's own services in the AndroidService locator.
 */
public class DragonService {
    /**
     * Each code is a distinct offset from the base, so a new service takes USER_SERVICE + 9.
     * Reusing an offset would key two services under one code.
     */
    public static final int STORE = AndroidService.USER_SERVICE;
    public static final int SOCIAL = AndroidService.USER_SERVICE + 1;
    public static final int DEVICE_INFO = AndroidService.USER_SERVICE + 2;
    public static final int ANALYTICS = AndroidService.USER_SERVICE + 3;
    public static final int APP_DATA = AndroidService.USER_SERVICE + 4;
    public static final int ADS = AndroidService.USER_SERVICE + 5;
    public static final int CONTROLLER = AndroidService.USER_SERVICE + 6;
    public static final int NOTIFICATIONS = AndroidService.USER_SERVICE + 7;
    public static final int PUSHWOOSH = AndroidService.USER_SERVICE + 8;
}
