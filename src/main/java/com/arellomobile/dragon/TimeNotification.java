/*
 * Shows a status-bar notification when its broadcast arrives, using the intent's "message" extra
 * as the text; tapping it opens the game activity.
 */
package com.arellomobile.dragon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.arellomobile.gameengine.GameActivity;

public class TimeNotification extends BroadcastReceiver {
    static int lastNid = 0;

    static public void generateNotification(Context context, String message) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(DragonApplication.getInstance().getResourceId("ic_launcher", "drawable"), message, System.currentTimeMillis());

        Intent notificationIntent = new Intent(context, GameActivity.class);
        // These flags are distinct bits, so adding them equals OR-ing them; together they reuse an
        // existing game activity instead of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, "Dragon", message, intent);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        // The fixed id 0 means each new notification replaces the one before it.
        notificationManager.notify(0, notification);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        generateNotification(context, intent.getStringExtra("message"));
    }
}
