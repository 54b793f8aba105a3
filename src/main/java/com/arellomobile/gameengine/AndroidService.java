/*
 * Hands service objects to native code under integer codes: either a ServiceCode, whose ordinal is
 * the code, or a raw integer such as USER_SERVICE.
 */
package com.arellomobile.gameengine;

public class AndroidService {
    public static int USER_SERVICE = 100;

    /**
     * The codes are the ordinals, 0 for ENVIRONMENT up to 8 for UTILS, so reordering or inserting
     * constants changes what native code receives.
     */
    enum ServiceCode {
        ENVIRONMENT,
        PATH,
        RESOURCE,
        FILESYSTEM,
        MUSIC,
        SOUND,
        EDITLINE,
        DEVICEINFO,
        UTILS
    };
    public static void register(ServiceCode serviceCode, Object service) {
        nativeRegister(serviceCode.ordinal(), service);
    }

    public static void register(int serviceCode, Object service) {
        nativeRegister(serviceCode, service);
    }

    private static native void nativeRegister(int serviceCode, Object service);
}
