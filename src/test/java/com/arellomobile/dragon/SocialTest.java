/*
 * Robolectric tests of SocialService and GameActivityEventSink. The Facebook, Play Games, Flurry
 * and Unity Ads classes on the test classpath expose static fields that script replies and record
 * results. Each test launches GameActivity through GameTest and takes the registered social
 * service and the activity's private event sink. It then drives them and checks native calls
 * recorded by name, started intents and shown dialogs. Because that state is static, resetServices
 * clears it before each test.
 */
package com.arellomobile.dragon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.arellomobile.gameengine.GameTest;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.unity3d.ads.android.UnityAds;

import enginestub.Engine;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SocialTest extends GameTest {
    private SocialService social;
    private GameActivityEventSink sink;

    /**
     * Without this, a session, graph data, unlocked achievements or scores would carry over from
     * one test into the next.
     */
    @Before
    public void resetServices() {
        Session.setActiveSession(null);
        Session.refuseNextLogin = false;
        Request.graph.clear();
        WebDialog.nextResult = null;
        Games.Achievements.defined.clear();
        Games.Achievements.unlocked.clear();
        Games.Achievements.steps.clear();
        Games.Leaderboards.scores.clear();
    }

    private void start() {
        launch();
        social = service(DragonService.SOCIAL);
        // The sink is a private field of the activity, so it is read by reflection.
        sink = ReflectionHelpers.getField(activity, "gameActivityEventSink");
    }

    private static GoogleApiClient client() {
        // The Play Games client is a private static field of GameActivityEventSink, shared by
        // every activity instance.
        return ReflectionHelpers.getStaticField(GameActivityEventSink.class, "googleApiClient");
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void playGamesSignInFollowsTheStartsAndResults() {
        start();
        // The client is expected to connect on start and disconnect on stop.
        assertTrue(client().isConnected());
        controller.pause().stop();
        assertFalse(client().isConnected());

        // Two cancelled sign-ins in a row are expected to stop the automatic connect on the next
        // resume. An OK result reconnects, and later restarts then connect on their own again.
        sink.onActivityResult(GameActivityEventSink.RC_SIGN_IN, Activity.RESULT_CANCELED, null);
        sink.onActivityResult(GameActivityEventSink.RC_SIGN_IN, Activity.RESULT_CANCELED, null);
        controller.restart().resume();
        idle();
        assertFalse(client().isConnected());
        sink.onActivityResult(GameActivityEventSink.RC_SIGN_IN, Activity.RESULT_OK, null);
        idle();
        assertTrue(client().isConnected());
        controller.pause().stop().restart().resume();
        idle();
        assertTrue(client().isConnected());

        // Any other RC_SIGN_IN result code, here 10002, is expected to show the unable_to_signin
        // dialog.
        sink.onActivityResult(GameActivityEventSink.RC_SIGN_IN, 10002, null);
        assertEquals(activity.getString(stringId("unable_to_signin")), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    private static int stringId(String name) {
        return DragonApplication.getInstance().getResourceId(name, "string");
    }

    @Test
    public void connectionFailureStartsOneResolutionAtATime() {
        start();
        PendingIntent resolution = PendingIntent.getActivity(activity, 0, new Intent("sign-in"), PendingIntent.FLAG_IMMUTABLE);
        // A failure with a resolution starts it under RC_SIGN_IN. While that is pending, a second
        // failure shows nothing. Once its result is back, a failure without a resolution shows the
        // error dialog.
        sink.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution));
        assertEquals(GameActivityEventSink.RC_SIGN_IN, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        sink.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        sink.onActivityResult(GameActivityEventSink.RC_SIGN_IN, Activity.RESULT_CANCELED, null);
        sink.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null));
        assertEquals(activity.getString(stringId("unable_to_signin")), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void playGamesMenuOpensEachScreen() {
        start();
        // With the client disconnected, doShowGPUI is expected to connect instead of opening the
        // menu.
        client().disconnect();
        social.doShowGPUI();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        idle();
        assertTrue(client().isConnected());

        // Each pair is the menu item index to click and the request code its started screen must
        // carry.
        int[][] screens = { { 0, SocialService.RC_LEADERBOARD }, { 1, SocialService.RC_ACHIEVEMENTS } };
        for (int[] screen : screens) {
            social.doShowGPUI();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(screen[0]);
            assertEquals(screen[1], shadowOf(activity).getNextStartedActivityForResult().requestCode);
        }
        social.doShowGPUI();
        assertEquals("[Leaderboard, Achievements, Sign out, Cancel]",
                Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        // Item 2 is Sign out, which must disconnect the client.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertFalse(client().isConnected());
    }

    @Test
    public void scoresAndAchievementsAreReportedWhileConnected() {
        // Defined before start so they exist once the client connects; hoard is incremental with
        // 10 steps.
        Games.Achievements.defined.add(new Achievement("first", Achievement.TYPE_STANDARD, 0));
        Games.Achievements.defined.add(new Achievement("hoard", Achievement.TYPE_INCREMENTAL, 10));
        start();
        // A second service on the same client. Progress reported before idle lets the connection
        // finish is expected to be dropped, not queued.
        SocialService fresh = new SocialService(activity, client());
        fresh.doReportAchievementProgress("first", 5, 5);
        assertTrue(Games.Achievements.unlocked.isEmpty());
        idle();

        // A standard achievement unlocks only at the maximum, so 4 of 5 leaves it locked while 5
        // of 5 unlocks it.
        fresh.doReportAchievementProgress("first", 4, 5);
        assertTrue(Games.Achievements.unlocked.isEmpty());
        fresh.doReportAchievementProgress("first", 5, 5);
        assertEquals(Arrays.asList("first"), Arrays.asList(Games.Achievements.unlocked.toArray()));
        // For the incremental achievement, reporting 25 of 100 is expected to record 10 steps.
        fresh.doReportAchievementProgress("hoard", 25, 100);
        assertEquals(10, (int) Games.Achievements.steps.get("hoard"));

        fresh.doReportScore(300);
        // Scores are sent only while connected, so the 900 after disconnect leaves 300 under the
        // leaderboard_id resource.
        client().disconnect();
        fresh.doReportScore(900);
        assertEquals(300L, (long) Games.Leaderboards.scores.get(activity.getString(stringId("leaderboard_id"))));
    }

    @Test
    public void facebookLoginLogoutAndRestore() {
        start();
        // refuseNextLogin fails one login, which must end with onLoginFail as the last native
        // call; the next doLogin then succeeds.
        Session.refuseNextLogin = true;
        social.doLogin();
        idle();
        assertEquals(Arrays.asList("SocialService.onLoginFail"), callNames().subList(callNames().size() - 1, callNames().size()));

        social.doLogin();
        idle();
        assertEquals(1, calls("SocialService.onLoginDone").size());
        String id = social.doGetFacebookId();
        assertFalse(id.isEmpty());

        // doRestoreSession is expected to reopen a session with the same id after a login. After
        // doLogout it restores nothing and the id reads as empty.
        Session.setActiveSession(null);
        social.doRestoreSession();
        idle();
        assertTrue(Session.getActiveSession().isOpened());
        assertEquals(id, social.doGetFacebookId());

        social.doLogout();
        assertNull(Session.getActiveSession());
        assertEquals("", social.doGetFacebookId());
        social.doRestoreSession();
        idle();
        assertNull(Session.getActiveSession());
    }

    @Test
    public void facebookGraphRequestsAndInvites() throws Exception {
        start();
        social.doLogin();
        idle();
        String token = Session.getActiveSession().getAccessToken();
        // getGraphUrl joins access_token with ? on a plain path and with & when the path already
        // has a query.
        assertEquals("https://graph.facebook.com/me?access_token=" + token, social.getGraphUrl("/me"));
        assertEquals("https://graph.facebook.com/me/scores?limit=5&access_token=" + token, social.getGraphUrl("/me/scores?limit=5"));

        // app/scores?fields=score is expected to find the object stored under app/scores. The
        // trailing 7 comes back as onGraphRequestDone's second argument, and the unknown path
        // gives onGraphRequestFail.
        Request.graph.put("app/scores", new JSONObject().put("score", 42));
        social.doGetGraphRequest("app/scores?fields=score", "", 7);
        social.doGetGraphRequest("app/missing", "", 8);
        idle();
        assertEquals(Arrays.<Object>asList("{\"score\":42}", 7), calls("SocialService.onGraphRequestDone").get(0));
        assertEquals(1, calls("SocialService.onGraphRequestFail").size());

        Bundle picked = new Bundle();
        picked.putString("request", "555");
        picked.putString("to[0]", "11");
        picked.putString("to[1]", "22");
        // The first invite returns the to[n] ids as a JSON array. The second invite, and one made
        // after logout with a new unopened session, are expected to report an empty array.
        WebDialog.nextResult = picked;
        social.doShowFacebookRequestPage();
        idle();
        social.doShowFacebookRequestPage();
        idle();
        social.doLogout();
        Session.setActiveSession(new Session(activity));
        social.doShowFacebookRequestPage();
        idle();
        assertEquals(Arrays.asList(Arrays.<Object>asList("[\"11\",\"22\"]"), Arrays.<Object>asList("[]"), Arrays.<Object>asList("[]")),
                calls("SocialService.onRequestDialogClosed"));
    }

    /**
     * doFacebook only starts FacebookActivity. This builds that activity from the started intent,
     * runs setup, then idles so login and the fragment transaction complete.
     */
    private ActivityController<FacebookActivity> facebook(String message, String url) {
        social.doFacebook(message, url);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<FacebookActivity> post = Robolectric.buildActivity(FacebookActivity.class, intent).setup();
        idle();
        return post;
    }

    /**
     * Clicks the fragment's post button and idles so the post request and its result handling
     * complete.
     */
    private static void clickPost(Activity activity) {
        DragonApplication app = DragonApplication.getInstance();
        ((Button) activity.findViewById(app.getResourceId("facebook_post_button", "id"))).performClick();
        idle();
    }

    @Test
    public void facebookPostSignsInAndPostsToTheFeed() throws Exception {
        // From 24 on, the platform refuses world-writable preferences.
        RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = 24;
        start();
        // With no open session the activity is expected to log in itself, then show the form with
        // the message prefilled.
        ActivityController<FacebookActivity> post = facebook("I beat the dragon", "");
        assertTrue(Session.getActiveSession().isOpened());
        EditText text = post.get().findViewById(DragonApplication.getInstance().getResourceId("facebook_post_editText", "id"));
        assertTrue(text.isShown());
        assertEquals("I beat the dragon", text.getText().toString());

        text.setText("I beat the dragon twice");
        clickPost(post.get());
        // The posted object carries the game's name and the edited text as description. An empty
        // URL adds no link, while the later non-empty URL is posted as link.
        JSONObject posted = Request.graph.values().iterator().next();
        assertEquals("Dragon Revenge", posted.getString("name"));
        assertEquals("I beat the dragon twice", posted.getString("description"));
        assertFalse(posted.has("link"));
        assertEquals(activity.getString(stringId("facebook_succesfully_posted")), ShadowToast.getTextOfLatestToast());
        // A successful post finishes the activity, but onFacebookPost is reported only once it is
        // destroyed.
        assertTrue(post.get().isFinishing());
        post.pause().stop().destroy();
        assertEquals(1, calls("SocialService.onFacebookPost").size());

        post = facebook("again", "http://game.example/dragon");
        clickPost(post.get());
        assertTrue(Request.graph.values().toString().contains("\"link\":\"http:\\/\\/game.example\\/dragon\""));
    }

    @Test
    public void facebookPostErrorIsShownAndLeavingCancels() {
        start();
        ActivityController<FacebookActivity> post = facebook("I beat the dragon", null);
        // Clearing the token after the form is shown makes the post fail, so an error mentioning
        // the access token appears and the activity stays open.
        Session.getActiveSession().closeAndClearTokenInformation();
        clickPost(post.get());
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).contains("access token"));
        assertFalse(post.get().isFinishing());
        // Leaving without a post makes destroy report onFacebookCancel.
        post.get().finish();
        post.pause().stop().destroy();
        assertEquals(Arrays.asList("SocialService.onFacebookCancel"), callNames().subList(callNames().size() - 1, callNames().size()));

        // A refused login is expected to finish the activity at once through the status callback's
        // error branch.
        Session.refuseNextLogin = true;
        Session.setActiveSession(null);
        assertTrue(facebook("x", null).get().isFinishing());
    }

    @Test
    public void mailRateAndSms() {
        start();
        // An empty recipient leaves out EXTRA_EMAIL, and onMailSent is expected once the send
        // intent has started.
        social.doMail("", "Subject", "Body");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertFalse(mail.hasExtra(Intent.EXTRA_EMAIL));
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(1, calls("SocialService.onMailSent").size());

        // The rate dialog's positive button opens the store page. Its negative button leads to a
        // feedback dialog whose positive button starts a mail to the feedback address.
        social.doRate();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.mysterytag.dragonrevenge", shadowOf(activity).getNextStartedActivity().getDataString());

        social.doRate();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(stringId("RateFeedbackRequestMessage")), message(feedback));
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("feedback@mail.example", shadowOf(activity).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // The SMS goes to an empty smsto: address, with the text in sms_body.
        social.doSms("Play with me");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("smsto:", sms.getDataString());
        assertEquals("Play with me", sms.getStringExtra("sms_body"));
    }

    @Test
    public void analyticsAndAdsFollowTheLifecycle() {
        start();
        // Flurry's session is expected to open on start with the flurry_app_id resource and to
        // close on stop.
        assertTrue(FlurryAgent.sessionOpen);
        assertEquals(activity.getString(stringId("flurry_app_id")), FlurryAgent.apiKey);
        assertEquals("YOUR_UNITY_ADS_GAME_ID", UnityAds.gameId);
        // Clearing Unity Ads' activity first shows that resume hands it the game activity again.
        // The resume must also report focus true to native code as the last focus call.
        UnityAds.changeActivity(null);
        controller.pause();
        controller.resume();
        assertEquals(activity, UnityAds.currentActivity);
        assertEquals(Arrays.<Object>asList(true), calls("DragonGame.onFocusChanged").get(calls("DragonGame.onFocusChanged").size() - 1));
        controller.pause().stop();
        assertFalse(FlurryAgent.sessionOpen);
    }
}
