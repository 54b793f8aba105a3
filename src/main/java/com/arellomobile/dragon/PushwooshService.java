/*
 * Passes push notifications to native game code and sends tags to the push service. onPushRecieved
 * is static and called by the push receiver. It stores the payload's "u" value in a static field,
 * then passes the title and that value to nativeOnPushAccepted. getUserData returns the latest
 * value. setTags turns a flat JSON object into a map and sends it through the PushManager, and
 * does nothing when there is none.
 */
package com.arellomobile.dragon;

import android.app.Activity;

import com.arellomobile.android.push.PushManager;
import com.arellomobile.android.push.SendPushTagsCallBack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushwooshService {
  private static final String TAG = "PushwooshService";
  private Activity gameActivity = null;
  private PushManager pushManager = null;
  public static final int ID = DragonService.PUSHWOOSH; 
  /**
   * Static, so every instance reads the value from the latest push; a push without "u" sets it to
   * "".
   */
  private static String userData = "";

  /**
   * Declared native, so its body is in native code.
   */
  private static native void nativeOnPushAccepted(String notificationText, String userData);

  public static void onPushRecieved(String json) {
    try {
      JSONObject jsonObject = new JSONObject(json);
      if (jsonObject.has("u"))
        userData = jsonObject.getString("u");  
      else
        userData = "";     
      // A missing title is passed as "".
      nativeOnPushAccepted(jsonObject.has("title") ? jsonObject.getString("title") : "", userData);
    } catch (JSONException e) {
        // Invalid JSON leaves userData unchanged and the native side is not called.
        e.printStackTrace();
    }
  }
    
  public String getUserData() {
    return userData;
  }
  
  public PushwooshService(Activity gameActivity, PushManager pushManager) {
    this.gameActivity = gameActivity;
    this.pushManager = pushManager;
  }

  public void setTags(String json) {
    if (pushManager != null) {
      try {
        JSONObject jsonObject = new JSONObject(json);
        Iterator<String> iter = jsonObject.keys();
        Map<String, Object> map = new HashMap<String, Object>();
        while (iter.hasNext()) {
          String key = iter.next();
          // getString converts numbers and booleans to text, so every tag value is sent as a
          // string.
          Object value = jsonObject.getString(key);
          map.put(key, value);
        }
        
        // The outcome is ignored; a failed send is not reported to the caller.
        pushManager.sendTags(gameActivity, map, new SendPushTagsCallBack() {
          public void taskStarted() {
          }
          public void onSentTagsSuccess(Map<String, String> tags) {
            //just ignore
          }
          public void onSentTagsError(Exception e) {
            //just ignore
          }
        });
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
}
