/*
 * Stand-in for the Pushwoosh push service (not rebuilt here; no network).
 */
package com.arellomobile.android.push;

import java.util.Map;

public interface SendPushTagsCallBack {
    void taskStarted();

    void onSentTagsSuccess(Map<String, String> tags);

    void onSentTagsError(Exception error);
}
