/*
 * Runs the Twitter OAuth sign-in inside a WebView and reports the result to the parent
 * TwitterActivity. Pages load normally until a URL with the callback prefix appears. Its
 * oauth_verifier is then exchanged in a background AsyncTask for an access token, using the
 * Twitter client and request token held by TwitterUtil. A token leads to twitterAuthorized, while
 * a missing verifier or a failed exchange leads to twitterNotAuthorized. setParentActivity must be
 * called before any callback arrives, and navigateTo only after onCreateView has created the
 * WebView.
 */
package com.arellomobile.dragon;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterWebViewFragment extends Fragment {

    /**
     * Set only through setParentActivity; both result paths call it without a null check.
     */
    private TwitterActivity parentActivity = null;
    private WebView webView;

    private static final String TAG = "TwitterWebViewFragment";

    public void navigateTo(String url) {
        webView.loadUrl(url);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                Log.d(TAG, "UrlLoading: " + url);

                boolean stillInWebView = true;
                // Only URLs with this exact prefix count as the sign-in callback; for example, a
                // redirect carrying oauth_verifier=abc leads to requestAccessToken("abc").
                if (url != null && url.startsWith("oauth://com.arellomobile.dragon-Twitter")) {
                    String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
                    if (verifier != null && verifier.isEmpty() == false) {
                        requestAccessToken(verifier);
                    } else {
                        parentActivity.twitterNotAuthorized();
                    }
                    // The callback page is replaced by a blank one, and the method returns false
                    // for this URL.
                    webView.loadUrl("about:blank");
                    stillInWebView = false;
                } else {
                    // Any other URL gets the default WebViewClient handling.
                    stillInWebView = super.shouldOverrideUrlLoading(view, url);
                }
                return stillInWebView;
            }
        });

        return webView;
    }

    public void requestAccessToken(String verifier) {
        // A null or empty verifier does nothing here, and no result reaches the parent.
        if(verifier != null && verifier.isEmpty() == false) {
            final DragonApplication application = DragonApplication.getInstance();
            final ProgressDialog progDialog = ProgressDialog.show(getActivity(), getString(application.getResourceId("twitter_pleasewait_caption", "string")),
                    getString(application.getResourceId("twitter_pleasewait_message", "string")), true);

            AsyncTask<String, String, AccessToken> accessTokenTask = new AsyncTask<String, String, AccessToken>() {
                @Override
                protected AccessToken doInBackground(String... strings) {
                    AccessToken accessToken = null;
                    // With no argument, no exchange is tried and null is returned, which the
                    // parent sees as not authorized.
                    if (strings.length != 0) {
                        String verifier = strings[0];
                        Twitter twitter = TwitterUtil.getInstance().getTwitter();
                        // A verifier is only valid with the request token the sign-in page was
                        // opened for, so TwitterUtil must still hold that token.
                        RequestToken requestToken = TwitterUtil.getInstance().getRequestToken();

                        try {
                            accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                        } catch (TwitterException e) {
                            e.printStackTrace();
                            // On failure onPostExecute tells the parent that sign-in was refused.
                            accessToken = null;
                        }
                    }
                    return accessToken;
                }

                @Override
                protected void onPostExecute(AccessToken accessToken) {
                    progDialog.hide();
                    progDialog.dismiss();
                    if (accessToken != null) {
                        parentActivity.twitterAuthorized(accessToken);
                    } else {
                        parentActivity.twitterNotAuthorized();
                    }
                }
            };
            accessTokenTask.execute(verifier);
        }
    }

    public void setParentActivity(TwitterActivity activity) {
        parentActivity = activity;
    }

}
