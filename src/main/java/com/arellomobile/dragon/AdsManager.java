package com.arellomobile.dragon;

import android.app.Activity;

import com.unity3d.ads.android.UnityAds;

/**
 * Starts the ad network once per process.
 */
public class AdsManager {
    /**
     * Created lazily on first call and kept for the life of the process.
     */
    private static AdsManager instance = null;
    private boolean initialized = false;

    public static AdsManager getInstance() {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    /**
     * Called on every start; only the first call initializes Unity Ads with the game id.
     */
    public void initialize(Activity activity, String unityAdsId, String interstitialId) {
        if (!initialized) {
            UnityAds.init(activity, unityAdsId);
            // Set only after init returns, so an init that throws leaves the next call to try
            // again.
            initialized = true;
        }
    }
}
