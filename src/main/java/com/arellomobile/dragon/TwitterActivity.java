/*
 * Runs the Twitter sign-in and post flow. On a fresh start it requests an OAuth request token in
 * the background and opens the authentication URL in a hidden web-view fragment. On authorization
 * it saves the access token to the default shared preferences and swaps to a post fragment
 * prefilled with the tweet and URL extras. Both fragments are looked up by tag, so they are reused
 * after the activity is recreated. When the activity finishes, SocialService is told whether the
 * tweet was posted.
 */
package com.arellomobile.dragon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterActivity extends FragmentActivity {
    public static final String PREFERENCE_TWITTER_OAUTH_TOKEN = "TwitterOauthToken";
    public static final String PREFERENCE_TWITTER_OAUTH_SECRET = "TwitterOauthSecret";

    public static final String EXTRA_TWEET_TAG = "Tweet";
    public static final String EXTRA_URL_TAG = "Url";

    static final String WEB_FRAGMENT_TAG = "WebViewFragment";
    static final String POST_FRAGMENT_TAG = "PostFragment";

    private TwitterWebViewFragment webViewFragment;
    private TwitterPostFragment postFragment;
    /**
     * Set on the background thread and cleared on the UI thread; onSignInClick checks it so a
     * second token request isn't started while one is running.
     */
    private boolean executingTask = false;
    /**
     * Not set in this class; onDestroy reads it on finish to choose between the post and cancel
     * callbacks.
     */
    public boolean postedSuccessfully = false;

    private void onSignInClick() {
        if (!executingTask) {
            new TwitterAuthenticateTask().execute();
        }
    }

    class TwitterAuthenticateTask extends AsyncTask<String, String, RequestToken> {

        @Override
        protected RequestToken doInBackground(String... params) {
            executingTask = true;
            return TwitterUtil.getInstance().getRequestToken();
        }

        @Override
        protected void onPostExecute(RequestToken requestToken) {
            executingTask = false;

            // A null token means the request failed; a message is shown and the activity finishes
            // when OK is pressed.
            if (requestToken != null) {
                showAuthWebView(requestToken.getAuthenticationURL());
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(TwitterActivity.this);
                builder.setMessage(getResources().getString(DragonApplication.getInstance().getResourceId("twitter_unable_signin", "string")));
                builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(DragonApplication.getInstance().getResourceId("act_social", "layout"));

        // Twitter state is reset only on a fresh start, not when the activity is restored from
        // saved state.
        if (savedInstanceState == null) {
            TwitterUtil.reset();
        }

        webViewFragment = (TwitterWebViewFragment) getSupportFragmentManager().findFragmentByTag(WEB_FRAGMENT_TAG);
        if (webViewFragment == null) {
            webViewFragment = new TwitterWebViewFragment();
            // Added hidden over the content view; showAuthWebView reveals it once the
            // authentication URL is known.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, webViewFragment, WEB_FRAGMENT_TAG).hide(webViewFragment).commit();
        }
        // Linked again on every creation, including when the fragment was found by tag after
        // recreation.
        webViewFragment.setParentActivity(this);

        postFragment = (TwitterPostFragment) getSupportFragmentManager().findFragmentByTag(POST_FRAGMENT_TAG);
        if (postFragment == null) {
            postFragment = new TwitterPostFragment();
            // Tweet text and URL are passed in only when the fragment is first created.
            postFragment.setTweetAndUrl(getIntent().getStringExtra(EXTRA_TWEET_TAG), getIntent().getStringExtra(EXTRA_URL_TAG));
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, postFragment, POST_FRAGMENT_TAG).hide(postFragment).commit();
        }

        // Sign-in starts only on a fresh start, not on restore.
        if (savedInstanceState == null) {
            onSignInClick();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only a real finish reports to SocialService; destruction for recreation reports nothing.
        if (isFinishing()) {
            if (postedSuccessfully) {
                SocialService.onTweetPost();
            } else {
                SocialService.onTweetCancel();
            }
        }
    }

    public void showAuthWebView(String url) {
        getSupportFragmentManager().beginTransaction().show(webViewFragment).commit();
        webViewFragment.navigateTo(url);
    }

    public void twitterAuthorized(AccessToken accessToken) {
        // The token and secret are stored under the PREFERENCE_ keys; commit writes them
        // synchronously.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putString(PREFERENCE_TWITTER_OAUTH_TOKEN, accessToken.getToken());
        editor.putString(PREFERENCE_TWITTER_OAUTH_SECRET, accessToken.getTokenSecret());
        editor.commit();

        // A single transaction hides the login page and shows the post form.
        getSupportFragmentManager().beginTransaction().hide(webViewFragment).show(postFragment).commit();
    }

    public void twitterNotAuthorized() {
        getSupportFragmentManager().beginTransaction().hide(webViewFragment).commit();
        finish();
    }

}
