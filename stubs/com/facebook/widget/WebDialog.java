/*
 * Stand-in for the Facebook SDK 3 (sign-in and graph server, not rebuilt here; its aar needs a
 * support library that no reachable registry serves). The requests dialog shows nothing: it
 * completes on the main looper with the bundle that a test's call set as the friends a person
 * picked, or an empty bundle (nothing sent), and with an error when no session is open.
 */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    /** Set by a test's call: what the next requests dialog completes with. */
    public static Bundle nextResult = null;

    public static class RequestsDialogBuilder {
        private final Session session;
        private OnCompleteListener listener;

        /**
         * Context and parameters are ignored here; the real builder sends the parameters to the
         * requests dialog.
         */
        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            this.session = session;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(session, listener);
        }
    }

    private final Session session;
    private final OnCompleteListener listener;

    private WebDialog(Session session, OnCompleteListener listener) {
        this.session = session;
        this.listener = listener;
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (session == null || !session.isOpened()) {
                    listener.onComplete(null, new FacebookException("Attempted to use a session that was not open."));
                    return;
                }
                Bundle values = nextResult != null ? nextResult : new Bundle();
                nextResult = null;
                listener.onComplete(values, null);
            }
        });
    }
}
