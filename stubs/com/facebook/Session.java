/*
 * Stand-in for the Facebook SDK 3 (sign-in and graph server, not rebuilt here; its aar needs a
 * support library that no reachable registry serves). Opening for publish signs a stand-in user in
 * with a generated token, cached so that openActiveSessionFromCache restores it until
 * closeAndClearTokenInformation; the callbacks are told on the main looper.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(String... permissions) {
            return this;
        }

        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            return this;
        }
    }

    private static final String TOKEN_CACHE = "com.facebook.stub.token";
    private static Session activeSession = null;
    /** Set by a test's call: the next login fails, as when a person cancels it. */
    public static boolean refuseNextLogin = false;

    private final Context context;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state = SessionState.CREATED;
    private String accessToken = null;
    private String userId = null;

    public Session(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /** The cached session, opened and made active; null when nothing is cached. */
    public static Session openActiveSessionFromCache(Context context) {
        SharedPreferences cache = context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE);
        if (cache.getString("token", null) == null) {
            return null;
        }
        Session session = new Session(context);
        session.accessToken = cache.getString("token", null);
        session.userId = cache.getString("userId", null);
        session.state = SessionState.OPENED;
        setActiveSession(session);
        return session;
    }

    /**
     * No login screen is shown and permissions and login behaviour are ignored. The real SDK
     * starts a login activity and finishes in onActivityResult.
     */
    public void openForPublish(OpenRequest request) {
        state = SessionState.OPENING;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (refuseNextLogin) {
                    refuseNextLogin = false;
                    state = SessionState.CLOSED_LOGIN_FAILED;
                    tell(new FacebookException("Log in attempt aborted."));
                    return;
                }
                accessToken = UUID.randomUUID().toString().replace("-", "");
                userId = String.valueOf(100000000000000L + (UUID.randomUUID().getMostSignificantBits() >>> 20));
                context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE).edit()
                        .putString("token", accessToken).putString("userId", userId).commit();
                state = SessionState.OPENED;
                tell(null);
            }
        });
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    String getUserId() {
        return userId;
    }

    public void closeAndClearTokenInformation() {
        context.getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE).edit().clear().commit();
        accessToken = null;
        state = SessionState.CLOSED;
        tell(null);
    }

    public void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    /** The stand-in starts no login activity, so no result is its own. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void tell(Exception exception) {
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            callback.call(this, state, exception);
        }
    }
}
