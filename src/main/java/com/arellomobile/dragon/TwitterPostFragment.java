/*
 * Lets the user edit a status and post it to Twitter through twitter4j, using the OAuth token and
 * secret kept in the default SharedPreferences. The text box is filled from tweet and url, which
 * setTweetAndUrl may set before or after the view exists. A click reads the credentials. If both
 * are present, a progress dialog opens and an AsyncTask posts the box's text off the main thread,
 * returning an error text that is empty on success. Back on the main thread, success shows a
 * toast, sets postedSuccessfully on the host and finishes it, while failure shows the error in an
 * alert.
 */
package com.arellomobile.dragon;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

public class TwitterPostFragment extends Fragment {
    private EditText editText = null;
    private Button postButton = null;
    private final String TAG = "TwitterPostFragment";
    /**
     * Kept even before the view exists so onCreateView can fill the box; never null, since
     * setTweetAndUrl turns null into an empty string.
     */
    private String tweet = "";
    private String url = "";


    private void onPostClick() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        final String oauthToken = prefs.getString("TwitterOauthToken", "");
        final String oauthSecret = prefs.getString("TwitterOauthSecret", "");

        // Both values must be non-empty; if either is missing, nothing is shown to the user and
        // only an error is logged.
        if (oauthToken.isEmpty() == false && oauthSecret.isEmpty() == false) {
            final DragonApplication application = DragonApplication.getInstance();
            final ProgressDialog progDialog = ProgressDialog.show(
                    getActivity(),
                    getString(application.getResourceId("twitter_pleasewait_caption", "string")),
                    getResources().getString(application.getResourceId("twitter_posting_message", "string")),
                    true);

            // Takes the text as its one parameter and returns an error text, where empty or null
            // means success.
            AsyncTask<String, String, String> postTask = new AsyncTask<String, String, String>() {
                @Override
                protected void onPostExecute(String errorMessage) {
                    progDialog.hide();
                    progDialog.dismiss();

                    DragonApplication application = DragonApplication.getInstance();
                    // doInBackground returns "" when updateStatus succeeds, so the empty check is
                    // the success path, and null is treated the same way.
                    if (errorMessage == null || errorMessage.isEmpty()) {
                        Toast.makeText(getActivity().getApplicationContext(),
                                getResources().getString(application.getResourceId("twitter_succesfully_posted", "string")),
                                Toast.LENGTH_SHORT).show();
                        ((TwitterActivity) getActivity()).postedSuccessfully = true;

                        getActivity().finish();
                    } else {

                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                        alertBuilder.setMessage(errorMessage);
                        alertBuilder.setPositiveButton( getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            // The button needs no action of its own, because the dialog closes
                            // when a button is pressed.
                            public void onClick(DialogInterface dialog, int which) {}
                        });
                        AlertDialog alert = alertBuilder.create();
                        alert.show();
                    }
                }

                @Override
                protected String doInBackground(String... strings) {
                    String errorMessage = "";
                    // A fresh token is built from the stored pair for every post, so credentials
                    // saved later take effect on the next click.
                    AccessToken accessToken = new AccessToken(oauthToken, oauthSecret);
                    try {
                        TwitterUtil.getInstance().getTwitterFactory().getInstance(accessToken).updateStatus(strings[0]);
                    } catch (TwitterException e) {
                        // Without Twitter's own message (a network failure, say) the exception's
                        // message is shown, so no failure reads as success.
                        errorMessage = e.getErrorMessage() != null ? e.getErrorMessage() : e.getMessage();
                    }
                    return errorMessage;
                }
            };
            // The text is read on the main thread at click time and passed as strings[0], so later
            // edits don't change what is posted.
            postTask.execute(editText.getText().toString());
        }
        else {
            Log.e(TAG, "Either auth token or auth secret is empty");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DragonApplication application = DragonApplication.getInstance();
        View view = inflater.inflate(application.getResourceId("twitter_post_fragment", "layout"), container, false);
        editText = (EditText) view.findViewById(application.getResourceId("twitter_post_editText", "id"));
        // Joins with a single space, so tweet "Hi" and an empty url give "Hi " with a trailing
        // space.
        editText.setText(tweet + " " + url);

        postButton = (Button) view.findViewById(application.getResourceId("twitter_post_button", "id"));
        postButton.setOnClickListener(
            new Button.OnClickListener() {
                public void onClick(View view) {
                    onPostClick();
                }
            }
        );

        return view;
    }

    /**
     * Stores both values with null turned into "", and refreshes the box only if onCreateView has
     * already run.
     */
    public void setTweetAndUrl(String tweet, String url) {
        this.tweet = tweet != null ? tweet : "";
        this.url = url != null ? url : "";

        if (editText != null) {
            editText.setText(this.tweet + " " + this.url);
        }
    }
}
