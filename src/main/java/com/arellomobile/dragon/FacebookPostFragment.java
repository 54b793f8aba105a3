/*
 * Lets the user edit a message and post it, with an optional link, to the feed of the signed-in
 * Facebook account through a Graph API POST to "me/feed". setMessageAndUrl may run before or after
 * the view exists, so the text is kept in a field and copied into the edit box by whichever of it
 * and onCreateView runs second. Each press of the post button resets the retry flag and calls
 * onPostClicked. onPostClicked shows a progress dialog and sends the request in the background. On
 * an error the post is repeated once before an alert is shown; on success the hosting
 * FacebookActivity is flagged and finished.
 */
package com.arellomobile.dragon;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;

public class FacebookPostFragment extends Fragment {
  private String message;
  private EditText postEditText;
  private String url;
  /**
   * True means the next failed post is repeated once; the button handler sets it back to true, so
   * each press gets its own single repeat.
   */
  private boolean retry = true;
  private static final String TAG = "FacebookPostFragment";
  
  private void onPostClicked() {
    Session session = Session.getActiveSession();
    // With no active session nothing is posted and no dialog is shown; only a warning is logged.
    if (session == null) {
      Log.w(TAG, "Session.getActiveSession() == null");
    } else {
      DragonApplication app = DragonApplication.getInstance();
      // The last argument makes the dialog indeterminate; the request callback is what closes it.
      final ProgressDialog progDialog = ProgressDialog.show(getActivity(),
        getString(app.getResourceId("facebook_pleasewait_caption", "string")),
        getResources().getString(app.getResourceId("facebook_pleasewait_message", "string")),
        true);

        // Shadows the field. The text is read from the edit box at post time, so edits made by the
        // user are what get sent, and a repeat after an error reads it again.
        String message = postEditText.getText().toString();
        Bundle params = new Bundle();
        params.putString("name", "Dragon Revenge");
        params.putString("description", message);
      // The link is added only for a non-null, non-empty url; otherwise the post carries just the
      // name and description.
      if (url != null && !url.isEmpty()) {
        params.putString("link", url);
      }

      Request.Callback callback = new Request.Callback() {
        public void onCompleted(Response response) {
          progDialog.hide();
          progDialog.dismiss();
          FacebookRequestError error = response.getError();
          if (error != null) { 
              // first failure is retried once before the error is shown
              if (retry) {
                  retry = false;
                  // The repeat opens a new progress dialog and builds a new request. Because retry
                  // is now false, a second error shows the alert instead of looping.
                  onPostClicked();
              } else {
                  AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                  builder.setMessage(error.getErrorMessage());
                  // The listener is empty; pressing OK only closes the alert.
                  builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() { 
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                          }); 
                  final AlertDialog alertDialog = builder.create();
                  alertDialog.show();
              }
          } else {
            DragonApplication app = DragonApplication.getInstance();
            Toast.makeText(
              getActivity().getApplicationContext(), getResources().getString(
                app.getResourceId("facebook_succesfully_posted", "string")), Toast.LENGTH_SHORT).show();
            ((FacebookActivity) getActivity()).postedSuccesfully = true;
            getActivity().finish();
          }
        }
      };

      Request request =
        new Request(session, "me/feed", params, HttpMethod.POST, callback);

      // The request runs on a background task; onCompleted receives its Response afterwards.
      RequestAsyncTask task = new RequestAsyncTask(request);
      task.execute();
    }
  }

  public View onCreateView(LayoutInflater inflater,
    ViewGroup container,
    Bundle savedInstanceState) {
    DragonApplication app = DragonApplication.getInstance();
    View view = inflater.inflate(app.getResourceId("facebook_post_fragment", "layout"), container, false);

    postEditText = (EditText) view.findViewById(app.getResourceId("facebook_post_editText", "id"));
    // Applies a message given through setMessageAndUrl before the view existed.
    if (postEditText != null && message != null) {
      postEditText.setText(message);
    }

    Button postButton = (Button)view.findViewById(app.getResourceId("facebook_post_button", "id"));
    // The layout must contain facebook_post_button, because the result of findViewById is used
    // without a null check.
    postButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        retry = true;
        onPostClicked();
      }
    });
    return view;
  }

  /**
   * Stores the message and also writes it into the edit box when the view already exists. url is
   * read only when a post is sent.
   */
  public void setMessageAndUrl(String message, String url) {
    this.message = message;
    if (postEditText != null) {
      postEditText.setText(message);
    }
    this.url = url;
  }
}
