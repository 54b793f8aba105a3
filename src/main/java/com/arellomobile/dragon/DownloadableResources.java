package com.arellomobile.dragon;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * The game's files when they ship as an APK expansion file rather than in the APK's assets.
 */
public class DownloadableResources {
    /**
     * Path of the main expansion file: {@code <obb dir>/main.<versionCode>.<package>.obb}.
     */
    public static String getObbPath(Context context) {
        // Stays 0 when the package lookup fails, so the path then names version 0. With
        // versionCode 1 the name is main.1.<package>.obb.
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return context.getObbDir() + "/main." + versionCode + "." + context.getPackageName() + ".obb";
    }

    /**
     * Only existence is checked; the file's contents are not read.
     */
    public static boolean areOk(Context context) {
        return new File(getObbPath(context)).exists();
    }
}
