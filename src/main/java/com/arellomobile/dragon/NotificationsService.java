/*
 * Schedules local notifications from a JSON array of entries with "text" and "delay", using
 * AlarmManager broadcasts to TimeNotification. Each call first cancels the alarms of the previous
 * call by rebuilding its PendingIntents with request codes 0 up to the previous count. It then
 * sets one alarm per entry with request codes counted from 0.
 */
package com.arellomobile.dragon;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsService {
  private static final String TAG = "NotificationsService";
  public static final int ID = DragonService.NOTIFICATIONS;
  /**
   * -1 means no earlier call, so the cancel loop runs zero times.
   */
  private int scheduledNotificationsCount = -1;
  private Activity gameActivity = null;
  
  public NotificationsService(Activity gameActivity) {
    this.gameActivity = gameActivity;
  }
  
  void schedule(String json) {
    Log.d(TAG, json);
    try {
      JSONArray jsonArray = new JSONArray(json);
      
      AlarmManager alarmManager = (AlarmManager)gameActivity.getSystemService(Context.ALARM_SERVICE);
      
      // cancel the alarms set by the previous call
      for (int i = 0; i < scheduledNotificationsCount; ++i) {
        Intent myIntent = new Intent(gameActivity, TimeNotification.class);
        // PendingIntents are matched by request code and intent without comparing extras, so this
        // one refers to the alarm set earlier with code i.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(gameActivity, i, myIntent, 
                PendingIntent.FLAG_UPDATE_CURRENT  );
        alarmManager.cancel(pendingIntent);
      }
      
      int id = 0;
      Calendar calendar = Calendar.getInstance();
      long schedule = calendar.getTimeInMillis();
      for (int i = 0; i < jsonArray.length(); ++i) {
        JSONObject jsonObject = jsonArray.getJSONObject(i);
        String message = jsonObject.getString("text");
        // A missing key throws and aborts the call: earlier alarms are already cancelled, entries
        // before this one stay scheduled, and the count is not updated.
        int delay = jsonObject.getInt("delay");
        Calendar c = (Calendar)calendar.clone();
        // The delay is in seconds from one shared start time; delay 60 fires one minute after this
        // call. The product is taken in long, so delays of weeks do not overflow.
        c.setTimeInMillis(schedule + delay * 1000L);
        
        Intent myIntent = new Intent(gameActivity, TimeNotification.class);
        myIntent.putExtra("message", message);
        // Distinct request codes keep one alarm per entry; a shared code would let each entry
        // replace the previous one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(gameActivity, id++, myIntent, 
                PendingIntent.FLAG_UPDATE_CURRENT  );
        
        // RTC_WAKEUP fires at wall-clock time and wakes the device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
      }
      
      scheduledNotificationsCount = jsonArray.length(); 
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
  
}
