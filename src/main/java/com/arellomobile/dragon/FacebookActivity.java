/*
 * onCreate adds the post fragment hidden, carrying the intent's message and URL. It then shows the
 * fragment at once if SocialService's shared session is already open, and otherwise starts a
 * single login. statusCallback reveals the fragment when the session opens and ends the activity
 * on a login error. Login results reach the active Session through onActivityResult. onDestroy, on
 * a finishing activity, reports either a post or a cancel to SocialService.
 */
package com.arellomobile.dragon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Posts the game's message to the player's feed: signs in to Facebook when needed, then shows a
 * FacebookPostFragment. Started by SocialService.doFacebook with the extras "Message" and "Url".
 */
public class FacebookActivity extends FragmentActivity {
    public static final String EXTRA_MESSAGE_TAG = "Message";
    public static final String EXTRA_URL_TAG = "Url";

    static final String POST_FRAGMENT_TAG = "PostFragment";

    /** The preferences and flag that SocialService.doFacebook resets before each start. */
    private static final String PREFERENCES_NAME = "facebook_pr.pref";
    private static final String LOGIN_LAUNCHED = "LOGIN_LAUNCHED";

    private FacebookPostFragment postFragment;
    /**
     * Public and never written in this class. It is read only in onDestroy, to choose between
     * onFacebookPost and onFacebookCancel.
     */
    public boolean postedSuccesfully = false;

    private final Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // An error without an open session finishes the activity, which onDestroy then reports
            // as a cancel. A closed session with no exception is ignored.
            if (session.isOpened()) {
                showPostFragment();
            } else if (exception != null) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(DragonApplication.getInstance().getResourceId("act_social", "layout"));

        // After recreation the fragment manager restores the fragment under POST_FRAGMENT_TAG, so
        // it is reused instead of a second copy being added.
        postFragment = (FacebookPostFragment) getSupportFragmentManager().findFragmentByTag(POST_FRAGMENT_TAG);
        if (postFragment == null) {
            postFragment = new FacebookPostFragment();
            postFragment.setMessageAndUrl(getIntent().getStringExtra(EXTRA_MESSAGE_TAG), getIntent().getStringExtra(EXTRA_URL_TAG));
            // Added hidden so the post form stays invisible until the session is open.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, postFragment, POST_FRAGMENT_TAG).hide(postFragment).commit();
        }

        Session session = SocialService.getSessionInstance();
        session.addCallback(statusCallback);
        if (session.isOpened()) {
            showPostFragment();
        } else {
            SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            // The flag keeps a recreated activity from starting a second login.
            if (!preferences.getBoolean(LOGIN_LAUNCHED, false)) {
                preferences.edit().putBoolean(LOGIN_LAUNCHED, true).commit();
                SocialService.LoginFacebook(this);
            }
        }
    }

    private void showPostFragment() {
        getSupportFragmentManager().beginTransaction().show(postFragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the login screen's result to the session so it can change state and fire
        // statusCallback.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detached so the session stops calling showPostFragment or finish on a destroyed
        // activity.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.removeCallback(statusCallback);
        }
        // Only a finishing activity reports an outcome; a destroy for recreation leaves the flow
        // running.
        if (isFinishing()) {
            if (postedSuccesfully) {
                SocialService.onFacebookPost();
            } else {
                SocialService.onFacebookCancel();
            }
        }
    }
}
