/*
 * Connects the game activity's lifecycle callbacks to Google Play Games sign-in, the store, push
 * messaging, Flurry analytics and ads. checkStartupAvailable must run before onRegisterServices,
 * which reads the resources string and licence key that it sets. onRegisterServices builds the
 * shared GoogleApiClient and registers each game service with AndroidService. onStart and onStop
 * open and close the Games connection and the Flurry session. Sign-in cancellations are counted in
 * shared preferences, and two of them stop automatic connecting. Two push broadcast receivers are
 * registered while the activity is resumed and removed when it pauses.
 */
package com.arellomobile.dragon;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.PushManager;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;
import com.arellomobile.gameengine.AndroidService;
import com.arellomobile.gameengine.GameActivity;
import com.arellomobile.gameengine.IGameActivityEventSink;
import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.unity3d.ads.android.UnityAds;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class GameActivityEventSink implements GoogleApiClient.OnConnectionFailedListener,
GoogleApiClient.ConnectionCallbacks, IGameActivityEventSink {
  private static final String TAG = "GameActivityEventSink";
  private StoreService storeService = null;
  private PushwooshService pushwooshService = null;
  private GameActivity gameActivity = null;
  /**
   * Holds the id returned by getResourceId for "licence_key", not the key text; onRegisterServices
   * sets up push only when this id is positive.
   */
  private int licenceKey = 0;
  private static String UNITY_ADS_ID = "YOUR_UNITY_ADS_GAME_ID";
  private static String INTERSTITIAL_ADS_ID = "YOUR_ADMOB_INTERSTITIAL_ID";
  /**
   * Static, so it is shared by every instance; each call to onRegisterServices replaces it with a
   * new client.
   */
  private static GoogleApiClient googleApiClient;
  /**
   * Preference key counting how often the user cancelled the sign-in screen; a successful sign-in
   * removes it.
   */
  private static final String GPG_SI_CANCEL_RUN_KEY = "GPG_SI_cancel_run";
  public static int RC_SIGN_IN = 9001;
  private String resources;
  private int scheduledNotificationsCount = -1;
  /**
   * Set by checkStartupAvailable once the resources are usable; until then focus changes are not
   * passed to the game.
   */
  private boolean readyToPlay = false;

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    // RC_SIGN_IN is the request code of the resolution that onConnectionFailed starts.
    if (requestCode == RC_SIGN_IN) {
      if (resultCode == Activity.RESULT_OK) {
        googleApiClient.connect();
        SharedPreferences.Editor editor = gameActivity.getSharedPreferences(
          gameActivity.getPackageName(), Context.MODE_PRIVATE).edit();
        editor.remove(GPG_SI_CANCEL_RUN_KEY);
        editor.commit();
      } else if (resultCode == Activity.RESULT_CANCELED) {
        SharedPreferences sharedPreferences = gameActivity.getSharedPreferences(
          gameActivity.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Example: after a second cancel the stored count is 2, so the cancelCount < 2 check in
        // onStart fails and no automatic connect is made.
        int cancelCount = sharedPreferences.getInt(GPG_SI_CANCEL_RUN_KEY, 0);
        editor.putInt(GPG_SI_CANCEL_RUN_KEY, cancelCount + 1);
        editor.commit();
      } else
        BaseGameUtils.showActivityResultError(gameActivity, requestCode, resultCode, getResourceId("unable_to_signin", "string"));
      // Clearing the flag lets a later connection failure start a new resolution.
      resolvingConnectionFailure = false;
    }
    try {
        // Every result is also passed to the active Facebook session. Exceptions are swallowed,
        // including the NullPointerException thrown when no session is active.
        Session.getActiveSession().onActivityResult(gameActivity, requestCode, resultCode, data);
    } catch (Exception e){}
    // The store service decides the return value, so onRegisterServices must have created it
    // before any activity result arrives.
    return storeService.onActivityResult(requestCode, resultCode, data);
  }

  public static int getResourceId(String name, String type) {
    return DragonApplication.getInstance().getResourceId(name, type);
  }

  @Override
  public boolean onBackPressed() {
    return DragonGame.onBackPressed();
  }

  @Override
  public void onConnected(Bundle connectionHint) {
    Log.d("", "");
  }

  /**
   * Keeps onConnectionFailed from starting a second resolution while one is already showing.
   */
  private boolean resolvingConnectionFailure = false;
  @Override
  public void onConnectionFailed(ConnectionResult result) {
    if (!resolvingConnectionFailure) {
      resolvingConnectionFailure = true;
      if (!BaseGameUtils.resolveConnectionFailure(gameActivity, googleApiClient, result,
          RC_SIGN_IN, DragonApplication.getInstance().getString(
              getResourceId("unable_to_signin", "string")))) {
          // resolveConnectionFailure returns false when it could not start a resolution; the flag
          // is cleared then so that a later failure can try again.
          resolvingConnectionFailure = false;
      }     
    }
  }

  @Override
  public void onConnectionSuspended(int cause) {
    googleApiClient.connect();
  }

  @Override
  public void onDestroy() {
    if (storeService != null)
      storeService.onDestroy();
  }

  @Override
  public void onNewIntent(Intent newIntent) {
    if (gameActivity != null) {
      // The activity intent is set to the new one so that resetIntentValues, which reads
      // gameActivity.getIntent(), strips extras from it. It is then replaced by an empty Intent so
      // those extras are not handled again.
      gameActivity.setIntent(newIntent);
      checkMessage(newIntent);
      gameActivity.setIntent(new Intent());
    }
  }

  @Override
  public void onPausing() {
    // Receivers are removed while paused and added again in onResumed.
    unregisterReceivers();
    if (readyToPlay) {
        DragonGame.onFocusChanged(false);
    }   
  }

  @Override
  public void onRegisterServices(final GameActivity activity) {
   // Relies on checkStartupAvailable having run: resources is read below, and a null value would
   // throw.
   gameActivity = activity;
    googleApiClient = new GoogleApiClient.Builder(activity)
      .addConnectionCallbacks(this)
      .addOnConnectionFailedListener(this).addApi(Games.API)
      .addScope(Games.SCOPE_GAMES)
      .build();

    storeService = new StoreService(activity);
    // Also kept in a field so that activity results and onDestroy reach the store.
    AndroidService.register(StoreService.ID, storeService);

    AndroidService.register(SocialService.ID, new SocialService(activity, googleApiClient));
    AndroidService.register(DeviceInfoService.ID, new DeviceInfoService(activity));
    AndroidService.register(AnalyticsService.ID, new AnalyticsService(activity));
    AndroidService.register(AppDataService.ID, new AppDataService(activity));
    AndroidService.register(AdsService.ID, new AdsService(activity));
    AndroidService.register(ControllerService.ID, new ControllerService(activity));
    AndroidService.register(NotificationsService.ID, new NotificationsService(activity));
    // With "obb" resources, the resource service reads game data from the expansion file path.
    if (resources.equals("obb")) {
        activity.getResourceService().setObbFilePath(
          DownloadableResources.getObbPath(activity));
    }
    PushManager pushManager = null;
    // When the licence key id is not positive, push is not set up and PushwooshService receives a
    // null PushManager.
    if (licenceKey > 0) {
      registerReceivers();
      try {
        pushManager = PushManager.getInstance(activity);
        pushManager.onStartup(activity);
        pushManager.registerForPushNotifications();
      } catch (Exception e) {
          // A failure is only printed; pushManager keeps whatever was assigned before it, so a
          // partly started manager may still be passed on.
          e.printStackTrace();
      }
      Intent intent = activity.getIntent();
      // Handles push extras carried by the intent that launched the activity.
      checkMessage(intent);
    }
    pushwooshService = new PushwooshService(activity, pushManager);
    AndroidService.register(PushwooshService.ID, pushwooshService);
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    // getInt yields 0 when the key is absent from the bundle.
    scheduledNotificationsCount = savedInstanceState.getInt("scheduledNotificationsCount");
  }

  @Override
  public void onResumed() {
    registerReceivers();
    if (readyToPlay) {
      DragonGame.onFocusChanged(true);
      // Ads are pointed at the current activity on every resume.
      UnityAds.changeActivity(gameActivity);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putInt("scheduledNotificationsCount", scheduledNotificationsCount);
  }

  @Override
  public void onStart() {
    try {
      if (gameActivity != null) {
        FlurryAgent.onStartSession(gameActivity, 
          gameActivity.getResources().getString(
            getResourceId("flurry_app_id", "string")));
        AdsManager.getInstance().initialize(gameActivity, UNITY_ADS_ID, INTERSTITIAL_ADS_ID);
      }
      // stop auto sign-in after the user cancelled it twice
      SharedPreferences sharedPreferences = gameActivity.getSharedPreferences(
        gameActivity.getPackageName(), Context.MODE_PRIVATE);
      int cancelCount = sharedPreferences.getInt(GPG_SI_CANCEL_RUN_KEY, 0);
      // A count of 0 or 1 connects automatically; 2 or more waits until a successful sign-in
      // removes the key.
      if (cancelCount < 2) {
        googleApiClient.connect();
      }
    } catch (Exception e) {
        e.printStackTrace();
    }
  }

  @Override
  public void onStop() {
    try
    {
      if (gameActivity != null) {
        FlurryAgent.onEndSession(gameActivity);
      }
      // Disconnects only a connected client.
      if (googleApiClient.isConnected()) {
        googleApiClient.disconnect();
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Handles push message broadcasts: the JSON payload goes to PushwooshService and its title is
   * shown as a local notification.
   */
  private BroadcastReceiver mReceiver = new BasePushMessageReceiver() {
    @Override
    protected void onMessageReceive(Intent intent) {
      String json = intent.getExtras().getString("pw_data_json_string");
      showMessage("push message is " + json);
      pushwooshService.onPushRecieved(json);
      try {
        JSONObject jsonObject = new JSONObject(json);
        // A payload without "title" throws here, so no notification is shown, although
        // PushwooshService has already received the payload.
        String text =jsonObject.getString("title");
        TimeNotification.generateNotification(gameActivity, text);
	  } catch (JSONException e) {
		e.printStackTrace();
	  }
    }
  };

  /**
   * Handles push registration broadcasts in the same way as intent extras.
   */
  BroadcastReceiver mBroadcastReceiver = new RegisterBroadcastReceiver() {
    @Override
    public void onRegisterActionReceive(Context context, Intent intent) {
        checkMessage(intent);
    }
  };

  private void checkMessage(Intent intent) {
    if (null != intent) {
      // The extras are tested in a fixed order and only the first one found is reported.
      if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
        showMessage("push message is " + intent.getExtras().getString("PUSH_RECEIVE_EVENT"));
      } else if (intent.hasExtra("REGISTER_EVENT")) {
        showMessage("register");
      } else if (intent.hasExtra("UNREGISTER_EVENT")) {
        showMessage("unregister");
      } else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
        showMessage("register error");
      } else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
        showMessage("unregister error");
      }
      resetIntentValues();
    }
  }

  private void showMessage(String message) {
  }

  private void resetIntentValues() {
    // Removes only the first event extra found on the activity intent, checked in the same order
    // as checkMessage.
    Intent mainAppIntent = gameActivity.getIntent();
    if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT")) {
      mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
    } else if (mainAppIntent.hasExtra("REGISTER_EVENT")) {
        mainAppIntent.removeExtra("REGISTER_EVENT");
    } else if (mainAppIntent.hasExtra("UNREGISTER_EVENT")) {
        mainAppIntent.removeExtra("UNREGISTER_EVENT");
    } else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT")) {
        mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
    } else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT")) {
        mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
    }
    gameActivity.setIntent(mainAppIntent);
  }

  /**
   * Unregisters first, so that onResumed and onRegisterServices, which both call it, leave each
   * receiver registered once.
   */
  public void registerReceivers() {
    unregisterReceivers();
    // Both actions are prefixed with the package name, so only this app's broadcasts match.
    IntentFilter intentFilter = new IntentFilter(
      gameActivity.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");
    gameActivity.registerReceiver(mReceiver, intentFilter);
    gameActivity.registerReceiver(mBroadcastReceiver,
      new IntentFilter(gameActivity.getPackageName()
      + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION"));
  }

  public void unregisterReceivers() {
    // unregisterReceiver throws when a receiver is not registered; the exceptions are ignored so
    // this method can run whether or not the receivers are registered.
    try {
      gameActivity.unregisterReceiver(mReceiver);
    } catch (Exception e) {}

    try {
      gameActivity.unregisterReceiver(mBroadcastReceiver);
    } catch (Exception e) {}
  }

  @Override
  public boolean checkStartupAvailable(GameActivity activity, boolean runDownloader) {
    // mkdirs does nothing when the directories already exist.
    new File(activity.getFilesDir().toString() + "/fb").mkdirs();
    new File(activity.getFilesDir().toString() + "/profiles").mkdirs();
    licenceKey = getResourceId("licence_key", "string");
    resources = DragonApplication.getInstance().getString(
      getResourceId("resources", "string"));

    boolean result = true;
    // "assets" resources ship inside the app and count as ready; otherwise downloaded resources
    // are checked. When they are missing, the result is false and DownloaderActivity is started
    // only if runDownloader is true.
    if (resources.equals("assets") || DownloadableResources.areOk(activity)) {
       readyToPlay = true;
    } else {
      result = false;
      if (runDownloader) {
        Intent resIntent = new Intent(activity, DownloaderActivity.class);
        activity.startActivity(resIntent);
      }
    }
    return result;
  }
}
