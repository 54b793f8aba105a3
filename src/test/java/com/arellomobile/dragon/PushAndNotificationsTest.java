/*
 * Robolectric tests, run on the activity that GameTest launches, of the Pushwoosh and
 * local-notification services and of the expansion-file check. Pushes are faked as the
 * PUSH_MESSAGE_RECEIVE broadcast. Calls meant for native code are read back by name through calls.
 * Alarms and notifications are read from Robolectric shadows of the system managers.
 */
package com.arellomobile.dragon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.arellomobile.android.push.PushManager;
import com.arellomobile.gameengine.GameActivity;
import com.arellomobile.gameengine.GameTest;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushAndNotificationsTest extends GameTest {
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Broadcasts the push action with the JSON payload under pw_data_json_string, then calls idle
     * so the receiver's work is done before any assert.
     */
    private void push(String json) {
        activity.sendBroadcast(new Intent(activity.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE").putExtra("pw_data_json_string", json));
        idle();
    }

    @Test
    public void pushMessageReachesTheGameWhileResumed() {
        launch();
        PushwooshService pushwoosh = service(DragonService.PUSHWOOSH);
        // The title is expected as the native callback's first argument and as the notification
        // ticker. The u value, here bonus=5, is expected as the second argument and as
        // getUserData.
        push("{\"title\":\"The dragon is back\",\"u\":\"bonus=5\"}");
        assertEquals(Arrays.<Object>asList("The dragon is back", "bonus=5"), calls("PushwooshService.nativeOnPushAccepted").get(0));
        assertEquals("bonus=5", pushwoosh.getUserData());
        assertEquals("The dragon is back", notifications().get(0).tickerText);

        // A push without u is expected to clear the user data to an empty string. A push after
        // pause must not reach native code, so the count stays at two.
        push("{\"title\":\"Again\"}");
        assertEquals("", pushwoosh.getUserData());
        controller.pause();
        push("{\"title\":\"Gone\"}");
        assertEquals(2, calls("PushwooshService.nativeOnPushAccepted").size());
    }

    @Test
    public void handledPushEventsAreRemovedFromTheIntent() {
        launch();
        // Registering is expected to consume only PUSH_RECEIVE_EVENT. REGISTER_EVENT goes only
        // when the same intent arrives through onNewIntent, leaving the activity's intent with no
        // extras.
        Intent event = new Intent().putExtra("PUSH_RECEIVE_EVENT", "{}").putExtra("REGISTER_EVENT", "token");
        activity.setIntent(event);
        PushManager.getInstance(activity).registerForPushNotifications();
        idle();
        assertFalse(event.hasExtra("PUSH_RECEIVE_EVENT"));
        assertTrue(event.hasExtra("REGISTER_EVENT"));

        controller.newIntent(event);
        assertFalse(event.hasExtra("REGISTER_EVENT"));
        assertTrue(activity.getIntent().getExtras() == null);
    }

    @Test
    public void tagsAreSentAsStrings() {
        launch();
        PushManager manager = PushManager.getInstance(activity);
        ((PushwooshService) service(DragonService.PUSHWOOSH)).setTags("{\"level\":5}");
        // The service the activity registered is expected to send nothing here, so manager.tags
        // stays empty.
        assertTrue(manager.tags.isEmpty());
        // A service built directly on the manager sends every JSON value as a string: 5 becomes
        // "5" and true becomes "true".
        new PushwooshService(activity, manager).setTags("{\"level\":5,\"vip\":true,\"name\":\"Rex\"}");
        assertEquals("5", manager.tags.get("level"));
        assertEquals("true", manager.tags.get("vip"));
        assertEquals("Rex", manager.tags.get("name"));
    }

    @Test
    public void notificationsAreScheduledAndReplaced() {
        launch();
        NotificationsService notifications = service(DragonService.NOTIFICATIONS);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // before and after bracket the call, so each trigger must fall in that window plus delay
        // seconds times 1000. For example, 60 s gives 60000 ms and 2592000 s gives 2592000000 ms.
        long before = System.currentTimeMillis();
        notifications.schedule("[{\"text\":\"Come back\",\"delay\":60},{\"text\":\"We miss you\",\"delay\":2592000}]");
        long after = System.currentTimeMillis();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // The alarms' order is not assumed; min and max pair each trigger time with its delay.
        long first = Math.min(scheduled.get(0).getTriggerAtMs(), scheduled.get(1).getTriggerAtMs());
        long last = Math.max(scheduled.get(0).getTriggerAtMs(), scheduled.get(1).getTriggerAtMs());
        assertTrue(first >= before + 60000L && first <= after + 60000L);
        assertTrue(last >= before + 2592000000L && last <= after + 2592000000L);

        // Scheduling again replaces the earlier alarms, so one entry leaves one alarm.
        notifications.schedule("[{\"text\":\"Soon\",\"delay\":10}]");
        assertEquals(1, alarms.getScheduledAlarms().size());
        Intent fired = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        // An entry without a delay is expected to schedule nothing, leaving the count at the 1
        // from the previous call.
        notifications.schedule("[{\"text\":\"Bad\"}]");
        assertEquals(1, (int) ReflectionHelpers.getField(notifications, "scheduledNotificationsCount"));

        // Delivering the saved alarm intent to TimeNotification by hand should post the
        // notification, and tapping it should open GameActivity.
        new TimeNotification().onReceive(activity, fired);
        Notification posted = notifications().get(0);
        assertEquals("Soon", posted.tickerText);
        assertEquals(GameActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void savedStateCarriesTheScheduledCount() {
        launch();
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // -1 is saved before any schedule call. A restored 3 must come back out in the next saved
        // state.
        assertEquals(-1, saved.getInt("scheduledNotificationsCount"));
        saved.putInt("scheduledNotificationsCount", 3);
        controller.restoreInstanceState(saved);
        Bundle again = new Bundle();
        controller.saveInstanceState(again);
        assertEquals(3, again.getInt("scheduledNotificationsCount"));
    }

    @Test
    public void downloaderWaitsForTheExpansionFile() throws Exception {
        launch();

        // The expected name shows the test build's versionCode, 1, between main. and the package.
        File obb = new File(DownloadableResources.getObbPath(activity));
        assertEquals(new File(activity.getObbDir(), "main.1." + activity.getPackageName() + ".obb"), obb);
        assertFalse(DownloadableResources.areOk(activity));

        // setup runs create, start and resume. With no file yet, the screen shows the
        // downloader_missing text and stays open.
        ActivityController<DownloaderActivity> downloader = Robolectric.buildActivity(DownloaderActivity.class).setup();
        TextView text = (TextView) ((android.view.ViewGroup) downloader.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(DragonApplication.getInstance().getResourceId("downloader_missing", "string")), text.getText().toString());
        assertFalse(downloader.get().isFinishing());
        // Any file at the path satisfies areOk, which only checks that it exists. Pause then
        // resume reruns onResume, which finishes the activity.
        storedZip(obb, "music.ogg", new byte[] { 1 });
        assertTrue(DownloadableResources.areOk(activity));
        downloader.pause().resume();
        assertTrue(downloader.get().isFinishing());
    }
}
