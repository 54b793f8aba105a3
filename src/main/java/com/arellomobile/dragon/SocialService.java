/*
 * Bridges a native game to Android social features: Facebook login, Graph requests and invite
 * dialogs, mail, SMS and share screens, a rating prompt, and Google Play Games leaderboards and
 * achievements. Each instance method is a command the game calls. UI work is posted with
 * runOnUiThread on the activity kept in a static field, and results go back through the static
 * native callbacks at the end. The constructor must run first, because it sets the shared activity
 * and client and starts loading the achievements that achievement reporting later reads. Facebook
 * state lives in the library's active Session plus the static facebookId, which login fills and
 * logout clears.
 */
package com.arellomobile.dragon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class SocialService
{
    public static final int ID = DragonService.SOCIAL;

    private static final String TAG = "SocialService";
    /**
     * Name of the private preferences file in which doFacebook resets the LOGIN_LAUNCHED flag.
     */
    private static final String PREFERENCES_NAME = "facebook_pr.pref";
    private static final String LOGIN_LAUNCHED = "LOGIN_LAUNCHED";
    /**
     * Comma-separated permission list passed to the Facebook open request in LoginFacebook.
     */
    public static final String FB_PERMISSIONS = "publish_actions,user_friends,user_birthday";
    /**
     * Static so the static login, session and logout helpers can reach the activity; each new
     * instance overwrites it.
     */
    private static Activity gameActivity = null;
    private static GoogleApiClient googleApiClient = null;
    /**
     * Empty until a Graph "me" request succeeds, and reset to empty by logout; doGetFacebookId
     * returns it as is.
     */
    private static String facebookId = "";

    /**
     * Holds the pending load until its callback has run, then is cleared.
     */
    private static PendingResult<Achievements.LoadAchievementsResult> loadAchievementsTask = null;
    /**
     * Keyed by achievement id; stays null until the asynchronous load finishes, so reports sent
     * before then are dropped in doReportAchievementProgress.
     */
    public Map<String,Achievement> achievements = null;

	public SocialService(Activity activity, GoogleApiClient googleApiClient)
	{
        gameActivity = activity;
        this.googleApiClient = googleApiClient;

        // Passing false lets the load use cached data rather than forcing a reload from the
        // server.
        loadAchievementsTask = Games.Achievements.load(googleApiClient, false);
        loadAchievementsTask.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>()
        {
            @Override
            public void onResult(Achievements.LoadAchievementsResult result)
            {
                // A fresh map replaces any earlier one, so reporting always sees the latest load
                // only.
                achievements = new HashMap<String,Achievement>();
                for (Achievement achievement : result.getAchievements())
                {
                    achievements.put(achievement.getAchievementId(), achievement);
                }
                loadAchievementsTask = null;
            }
        });
	}

	/**
	 * Starts a plain-text send intent and reports onMailSent as soon as startActivity returns,
	 * before the user has actually sent or discarded the mail.
	 */
	public void doMail(String address, String subject, String body)
	{
		Log.d(TAG, "doMail");
	    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

	    emailIntent.setType("text/plain");

	    // The address must be non-null, since isEmpty is called on it; an empty address leaves the
	    // recipient for the user to fill in.
	    if(!address.isEmpty()){
	    	String[] to = {address};
	    	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
	    }

	    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
	    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

	    gameActivity.startActivity(emailIntent);
	    SocialService.onMailSent();
	}

    public void giveFeedback() {
        // Sends to a fixed feedback address and subject with an empty body.
        doMail("feedback@mail.example", "Dragon Revenge Feedback: Google Play", "");
    }

    /**
     * Second step of the rating flow: reached when the user declines to rate, it offers to send
     * feedback instead.
     */
    public void askFeedback() {
        gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(gameActivity);
                // Texts are looked up by resource name through the application, so string
                // resources with these names must exist.
                builder.setMessage(DragonApplication.getInstance().getResourceId("RateFeedbackRequestMessage", "string"));
                builder.setPositiveButton(DragonApplication.getInstance().getResourceId("RateGiveFeedback", "string"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        giveFeedback();
                    }
                });
                builder.setNegativeButton(DragonApplication.getInstance().getResourceId("RateNoThanks", "string"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        /*
                         * ignore
                         */
                    }
                });

                builder.create().show();
            }
        });
	}

    /**
     * Opens the game's store page through the market scheme; if no installed app handles market
     * URIs, startActivity throws ActivityNotFoundException.
     */
    public void openRate() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.mysterytag.dragonrevenge"));
        gameActivity.startActivity(intent);
	}

	/**
	 * Entry point of the rating flow: the rate button opens the store page, and the decline button
	 * chains to askFeedback.
	 */
	public void doRate() {
        gameActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                final AlertDialog.Builder builder = new AlertDialog.Builder(gameActivity);
                builder.setMessage(DragonApplication.getInstance().getResourceId("RateMessage", "string"));
                builder.setPositiveButton(DragonApplication.getInstance().getResourceId("Rate5Stars", "string"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        openRate();
                    }
                });
                builder.setNegativeButton(DragonApplication.getInstance().getResourceId("RateNoThanks", "string"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        askFeedback();
                    }
                });

                builder.create().show();
            }
        });

	}


    /**
     * Restores a cached Facebook session on the UI thread and, if it is open, fetches the user to
     * fill facebookId. Returns false at once, before that work runs, so the result says nothing
     * about whether a session was restored.
     */
    public boolean doRestoreSession() {
        final Activity activity = gameActivity;
        gameActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
               Session activeSession = Session.getActiveSession();

               if (activeSession == null)
               {
                    // When no cached token exists this yields null, and setting it keeps the
                    // active session null, so the open check below skips the request.
                    activeSession = Session.openActiveSessionFromCache(activity);
                    Session.setActiveSession(activeSession);
               }

               if (activeSession != null && activeSession.isOpened())
               {
                   Request.executeBatchAsync(Request.newMeRequest(activeSession,
                           new Request.GraphUserCallback() {
                               @Override
                               public void onCompleted(GraphUser user, Response response) {
                                   if (user != null) {
                                       facebookId = user.getId();
                                   }
                               }
                           }));
               }
           }
       });
        return false;
    }

    /**
     * Opens a Facebook session with publish permissions, or reuses an open one; both paths end in
     * sessionStatusCallback, which fetches the user and reports onLoginDone or onLoginFail.
     */
    public static void LoginFacebook(Activity activity)
    {
        try
        {
            final Session activeSession = getSessionInstance();
            // Registered before opening so the open's state changes reach the callback; the
            // callback removes itself once the session opens or fails.
            activeSession.addCallback(sessionStatusCallback);

            if (!activeSession.isOpened())
            {
                Session.OpenRequest request = new Session.OpenRequest(activity);

                request.setPermissions(FB_PERMISSIONS);
                // SUPPRESS_SSO makes the SDK log in through its web dialog instead of the
                // installed Facebook app.
                request.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
                activeSession.openForPublish(request);
            }
            else 
            {
                SocialService.gameActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An already open session raises no state change, so the callback is
                        // invoked by hand to run the same user fetch and report.
                        sessionStatusCallback.call(activeSession, SessionState.OPENED, null);
                    }
                });
            }
        } catch(Exception e) {
            // Any exception while getting or opening the session is reported to the game as a
            // failed login.
            SocialService.onLoginFail();
        }
    }

    public void doLogin()
    {
        LoginFacebook(gameActivity);
    }

    public void doLogout()
    {
        logout();
    }

	public void doTwitter(String messageText, String linkText)
    {
        Log.d(TAG, "doTwitter(\"" + messageText + "\",\"" + linkText + "\"");
			
        Intent intent = new Intent(gameActivity, TwitterActivity.class);
        
        // The text and link travel to the posting activity in the "Tweet" and "Url" extras.
        intent.putExtra("Tweet", messageText);
        intent.putExtra("Url", linkText);

        gameActivity.startActivity(intent);
    }
	
	public void doFacebook(String messageText, String linkText)
    {        
		// commit writes the flag synchronously, so it is stored as false before the posting
		// activity is started.
		gameActivity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putBoolean(LOGIN_LAUNCHED, false).commit();
        
		Log.d(TAG, "doFacebook(\"" + messageText + "\",\" " + linkText + "\")");

        Intent intent = new Intent(gameActivity, FacebookActivity.class);
        
        intent.putExtra("Message", messageText);
        intent.putExtra("Url", linkText);

        gameActivity.startActivity(intent);       
    }



    /**
     * Runs a Graph API request on the UI thread and returns the JSON body with the caller's token,
     * so the game can match each reply to its request.
     */
    public void doGetGraphRequest(String path, String parameters, final int token) {


        // The token is appended only when the path already has a query string:
        // "/me/friends?limit=10" becomes "/me/friends?limit=10&access_token=TOKEN", while "/me" is
        // left unchanged. Evaluating this requires an active session, and it runs on the calling
        // thread.
        final String graphPath = path.contains("?")
                ? path + "&access_token=" + Session.getActiveSession().getAccessToken()
                : path;

        gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Session session = Session.getActiveSession();

                Request graphRequest = Request.newGraphPathRequest(
                        session,
                        graphPath,
                        new Request.Callback() {
                            @Override
                            public void onCompleted(Response response) {
                                try {
                                    // A failed response carries no graph object, so this
                                    // dereference throws and the catch reports onGraphRequestFail.
                                    SocialService.onGraphRequestDone(response.getGraphObject().getInnerJSONObject().toString(), token);
                                } catch (Exception e) {
                                    SocialService.onGraphRequestFail();
                                }
                            }
                        }
                );
                Request.executeBatchAsync(graphRequest);
            }
        });
    }

    public String getGraphUrl(String path) {
        return "https://graph.facebook.com" +
                (path.contains("?")
                        ? path + "&access_token=" + Session.getActiveSession().getAccessToken()
                        : path + "?access_token=" + Session.getActiveSession().getAccessToken());
    }


    /**
     * Shows the Facebook app-request dialog for the active session and reports the chosen
     * recipient ids to the game as a JSON array string.
     */
    public void doShowFacebookRequestPage() {
        gameActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle params = new Bundle();
                params.putString("message", "Learn how to make your Android apps social");

                WebDialog requestsDialog = (
                        new WebDialog.RequestsDialogBuilder(gameActivity, Session.getActiveSession(), params))
                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                            @Override
                            public void onComplete(Bundle values, FacebookException error)
                            {
                                if (error == null)
                                {
                                    // Collect the invited user ids, returned under the keys "to[0]", "to[1]", ...
                                    JSONArray res = new JSONArray();
                                    // A "request" value is present only when a request was sent;
                                    // without it the array stays empty and "[]" is reported.
                                    if (values.getString("request") != null)
                                    {
                                        int i = 0;
                                        // Reading stops at the first missing index: keys to[0] and
                                        // to[1] with ids "a" and "b" give ["a","b"].
                                        while (values.containsKey("to[" + i + "]"))
                                        {
                                            res.put(values.getString("to[" + i + "]"));
                                            i++;
                                        }
                                    }
                                    String result = res.toString();
                                    Log.d(TAG, result);
                                    SocialService.onRequestDialogClosed(result);
                                }
                                else
                                {
                                    // A dialog error is reported exactly like a request sent to
                                    // nobody.
                                    SocialService.onRequestDialogClosed("[]");
                                }
                            }
                        }).build();
                requestsDialog.show();
            }
        });
    }

	public String doGetFacebookId(){
		return facebookId;
	}

    /**
     * Returns an active session by trying, in order, the current one, one opened from the token
     * cache, and a fresh unopened Session. A closed session is first discarded through logout, so
     * a closed session is never returned.
     */
    public static Session getSessionInstance()
    {
        if (Session.getActiveSession() == null)
        {
            Session.setActiveSession(Session.openActiveSessionFromCache(gameActivity));
        }

        if ((Session.getActiveSession() != null) && Session.getActiveSession().isClosed())
        {
            logout();
        }

        if (Session.getActiveSession() == null)
        {
            Session.setActiveSession(new Session(gameActivity));
        }

        return Session.getActiveSession();
    }

    /**
     * Shared by every login; handles each state change of the session being opened.
     */
    static final Session.StatusCallback sessionStatusCallback = new Session.StatusCallback() {
        @Override
        public void call(final Session session, SessionState state, Exception exception) {
            // Intermediate states with no exception match neither branch, so the callback stays
            // registered for the next change.
            boolean isOpenSession =  session != null && session.isOpened();
            if (isOpenSession)
            {
                // Removed before the request so later updates on the open session do not start
                // another user fetch and a second onLoginDone.
                session.removeCallback(sessionStatusCallback);
                Request request = Request.newMeRequest(session, new Request.GraphUserCallback()
                {
                    @Override
                    public void onCompleted(GraphUser user, Response response)
                    {
                        if (user != null)
                        {
                            SocialService.facebookId = user.getId();
                            SocialService.onLoginDone();
                        }
                        else 
                        {
                            SocialService.onLoginFail();
                        }
                    }
                });
                Request.executeBatchAsync(request);
            } else if (exception != null)
            {
                session.removeCallback(sessionStatusCallback);
                SocialService.onLoginFail();
            }
        }
    };

    /**
     * Closes the active session and erases its cached token, so getSessionInstance cannot restore
     * it from cache afterwards; the stored user id is cleared too.
     */
    public static void logout()
    {
        Session activeSession = Session.getActiveSession();
        if (activeSession != null)
        {
            activeSession.closeAndClearTokenInformation();
            Session.setActiveSession(null);
        }
        facebookId = "";
    }

    /**
     * Request codes passed to startActivityForResult, letting the activity tell which Games screen
     * has returned.
     */
    public static int RC_LEADERBOARD = 9101;
    public static int RC_ACHIEVEMENTS = 9102;

    public void showLeaderboards() {
        gameActivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(googleApiClient, getString("leaderboard_id")), RC_LEADERBOARD);
    }
    public void showAchievements() {
        gameActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(googleApiClient), RC_ACHIEVEMENTS);
    }

    /**
     * After this the client is disconnected, so the next doShowGPUI call reconnects instead of
     * showing the menu.
     */
    public void signOut() {
        Games.signOut(googleApiClient);
        googleApiClient.disconnect();
    }

    /**
     * While disconnected it only starts a connection and shows nothing; the menu appears on a
     * later call made once the client is connected.
     */
    public void doShowGPUI() {
        if (!googleApiClient.isConnected()) {
            googleApiClient.connect();
        } else {
            gameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(gameActivity);
                    final CharSequence[] choices = {getString("leaderboard"), getString("achievements"), getString("sign_out"), getString("cancel")};

                    builder.setItems(choices, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The index follows the order of choices; 3 (cancel) matches no case,
                            // and the dialog simply closes.
                            switch(which) {
                                case 0:
                                    showLeaderboards();
                                    break;
                                case 1:
                                    showAchievements();
                                    break;
                                case 2:
                                    signOut();
                                    break;
                            }
                        }
                    });
                    builder.create().show();
                }
            });
        }
    }

    /**
     * Scores reported while disconnected are dropped, not queued.
     */
    public void doReportScore(int score) {
        if (googleApiClient.isConnected()) {
            Games.Leaderboards.submitScore(googleApiClient, getString("leaderboard_id"), score);
        }
    }

    public void doResetAchievementsProgress() {
    }

    /**
     * Standard achievements unlock only when steps reaches total. Incremental ones set their step
     * count capped at the achievement's own total, so steps 12 with totalSteps 10 sets 10, and
     * total is ignored. A null map, because loading has not finished, or an unknown id raises
     * NullPointerException, which is caught, so the report is skipped without notice.
     */
    public void doReportAchievementProgress(String id, int steps, int total) {
        boolean isConnected = googleApiClient.isConnected();
        try {
            if (isConnected) {
                Achievement achievement = achievements.get(id);
                switch (achievement.getType()) {
                    case Achievement.TYPE_STANDARD:
                        if (steps >= total) {
                            Games.Achievements.unlock(googleApiClient, id);
                        }
                        break;
                    case Achievement.TYPE_INCREMENTAL:
                        int totalSteps = achievement.getTotalSteps();
                        steps = Math.min(steps, totalSteps);
                        Games.Achievements.setSteps(this.googleApiClient, id, steps);
                        break;
                }
            }
        } catch(NullPointerException e) {
        }
    }

    /**
     * Resolves a string resource by name, e.g. "leaderboard_id", through the application's
     * resource lookup.
     */
    public String getString(String str) {
        return DragonApplication.getInstance().getString(DragonApplication.getInstance().getResourceId(str, "string"));
    }

	/**
	 * Opens the SMS composer with no recipient and the text prefilled; any failure, such as no
	 * messaging app, is swallowed and nothing is reported to the game.
	 */
	public void doSms(String messageText)
	{
		try
		{
		    Log.d(TAG, "doSms");
		    Uri uri = Uri.parse("smsto:");
		    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		    intent.putExtra("sms_body", messageText);
		    gameActivity.startActivity(intent);
		}
		catch(Exception ex)
		{
		}		
	}
	
	/**
	 * Implemented in native code and bound through JNI; the methods above call them to hand
	 * results back to the game, so their names and signatures must match the native side.
	 */
	static public native void onLoginDone();
	static public native void onLoginFail();
	static public native void onMailSent();
	static public native void onMailCancel();
	static public native void onFacebookPost();
	static public native void onFacebookCancel();
	static public native void onTweetPost();
	static public native void onTweetCancel();
	static public native void onGraphRequestDone(String json, int token);
	static public native void onGraphRequestFail();
    static public native void onRequestDialogClosed(String json);
}
