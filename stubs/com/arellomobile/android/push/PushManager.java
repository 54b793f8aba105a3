/*
 * Stand-in for the Pushwoosh push service (not rebuilt here; no network). Registering broadcasts
 * the registration event to the app as the service would; sent tags are kept and reported sent.
 */
package com.arellomobile.android.push;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PushManager {
    private static PushManager instance = null;
    private final Context context;
    /** The tags sent so far, as they were handed over. */
    public final Map<String, Object> tags = new HashMap<String, Object>();

    private PushManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static PushManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PushManager(context);
        }
        return instance;
    }

    public void onStartup(Context context) {
    }

    public void registerForPushNotifications() {
        Intent intent = new Intent(context.getPackageName() + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION");
        intent.putExtra("REGISTER_EVENT", UUID.randomUUID().toString());
        context.sendBroadcast(intent);
    }

    public void sendTags(Context context, Map<String, Object> tags, SendPushTagsCallBack callback) {
        // Both callbacks run inside this call and it never fails, whereas the real service answers
        // after a network round trip.
        callback.taskStarted();
        Map<String, String> sent = new HashMap<String, String>();
        for (Map.Entry<String, Object> tag : tags.entrySet()) {
            sent.put(tag.getKey(), String.valueOf(tag.getValue()));
        }
        this.tags.putAll(tags);
        callback.onSentTagsSuccess(sent);
    }
}
