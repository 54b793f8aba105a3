/*
 * Runs the Twitter sharing screen end to end under Robolectric, with twitter4j pointed at a local
 * server through system properties. Each test asks the social service to tweet, builds the
 * TwitterActivity it started, finds that activity's web view and then plays the OAuth callback by
 * calling the web view client directly. Entries in the static answer map decide whether each
 * server step succeeds, and tests overwrite single entries to force a failure. finishAndExpect
 * then checks that the activity finished and which social service callback came last.
 */
package com.arellomobile.dragon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.arellomobile.gameengine.GameTest;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Tweets through twitter4j against a small server on this machine that answers the two OAuth token
 * steps and statuses/update.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest extends GameTest {
    /** Started once: twitter4j reads its authentication URL once per process. */
    private static HttpServer server;
    /** Status code and body of each path's answer. */
    private static final Map<String, Object[]> answers = new HashMap<String, Object[]>();
    /**
     * Static because the server thread writes it and the test thread reads it after the post
     * finishes.
     */
    private static String tweeted;
    private ActivityController<TwitterActivity> twitter;

    @Before
    public void startServer() throws Exception {
        // The answers are reset before every test, so an entry overwritten by one test doesn't
        // carry into the next.
        answers.put("/oauth/request_token", new Object[] { 200, "oauth_token=req&oauth_token_secret=reqsecret&oauth_callback_confirmed=true" });
        answers.put("/oauth/access_token", new Object[] { 200, "oauth_token=acc&oauth_token_secret=accsecret&user_id=1&screen_name=dragon" });
        answers.put("/1.1/statuses/update.json", new Object[] { 200, "{\"id\":1,\"text\":\"t\",\"created_at\":\"Sat Dec 12 17:00:00 +0000 2026\","
                + "\"user\":{\"id\":1,\"name\":\"Dragon\",\"screen_name\":\"dragon\",\"created_at\":\"Sat Dec 12 17:00:00 +0000 2026\"}}" });
        if (server != null) {
            // The server and the system properties are already in place from an earlier test, so
            // only the answers are refreshed.
            return;
        }
        // Port 0 lets the system choose a free port; the chosen port is read back below to build
        // the URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (body.startsWith("status=")) {
                // A status update's body starts with "status="; substring(7) skips those seven
                // characters, and the split keeps the value up to the next parameter before
                // URL-decoding it.
                tweeted = URLDecoder.decode(body.substring(7).split("&")[0], "UTF-8");
            }
            // Each path the client calls needs an entry here, because the handler reads the
            // answer's status and body without a fallback.
            Object[] answer = answers.get(exchange.getRequestURI().getPath());
            byte[] bytes = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) answer[0], bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // These must be set before twitter4j first reads its configuration; the authentication URL
        // is only handed to the web view, and the server never answers it.
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "/oauth/access_token");
        System.setProperty("twitter4j.oauth.authenticationURL", base + "/oauth/authenticate");
        System.setProperty("twitter4j.restBaseURL", base + "/1.1/");
    }

    private WebView openTwitter() throws Exception {
        // launch() starts the game, and doTwitter then starts TwitterActivity through an intent,
        // which the next line rebuilds and runs with Robolectric.
        launch();
        ((SocialService) service(DragonService.SOCIAL)).doTwitter("I beat the dragon", "http://game.example");
        twitter = Robolectric.buildActivity(TwitterActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // The web view is the first child of the view belonging to the fragment tagged
        // WEB_FRAGMENT_TAG.
        final WebView web = (WebView) ((ViewGroup) twitter.get().getSupportFragmentManager()
                .findFragmentByTag(TwitterActivity.WEB_FRAGMENT_TAG).getView()).getChildAt(0);
        // The request token fetch runs in the background: a successful one loads the login URL,
        // while a failed one shows an alert instead.
        await(() -> shadowOf(web).getLastLoadedUrl() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        return web;
    }

    private EditText postText() {
        // View ids are looked up by name through the application's resource lookup.
        return twitter.get().findViewById(DragonApplication.getInstance().getResourceId("twitter_post_editText", "id"));
    }

    private void clickPost() {
        ((Button) twitter.get().findViewById(DragonApplication.getInstance().getResourceId("twitter_post_button", "id"))).performClick();
    }

    private void finishAndExpect(String call) {
        // Finishing must already have been requested; the rest of the lifecycle is then run, and
        // the expected social service callback must be the last recorded call.
        assertTrue(twitter.get().isFinishing());
        twitter.pause().stop().destroy();
        assertEquals(call, callNames().get(callNames().size() - 1));
    }

    @Test
    public void signsInAndTweets() throws Exception {
        WebView web = openTwitter();
        // The login page is the authentication URL carrying "req", the token from the server's
        // request_token answer.
        assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/oauth/authenticate?oauth_token=req", shadowOf(web).getLastLoadedUrl());

        // The client returns false for the callback URL; the verifier in it starts the access
        // token exchange, after which the post editor is shown.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, TwitterUtil.CALLBACK_URL + "?oauth_token=req&oauth_verifier=v1"));
        await(() -> postText().isShown());
        // The access token and secret from the server's access_token answer are saved in the
        // default shared preferences.
        assertEquals("acc", PreferenceManager.getDefaultSharedPreferences(activity).getString(TwitterActivity.PREFERENCE_TWITTER_OAUTH_TOKEN, ""));
        assertEquals("accsecret", PreferenceManager.getDefaultSharedPreferences(activity).getString(TwitterActivity.PREFERENCE_TWITTER_OAUTH_SECRET, ""));
        // The editor starts with the message and the link joined by one space.
        assertEquals("I beat the dragon http://game.example", postText().getText().toString());

        postText().setText("Dragon down");
        clickPost();
        await(() -> twitter.get().isFinishing());
        // The server received the edited text, not the text the editor started with.
        assertEquals("Dragon down", tweeted);
        assertEquals(activity.getString(DragonApplication.getInstance().getResourceId("twitter_succesfully_posted", "string")), ShadowToast.getTextOfLatestToast());
        finishAndExpect("SocialService.onTweetPost");
    }

    @Test
    public void failedUpdateShowsTwitterErrorAndKeepsTheText() throws Exception {
        // A 403 whose body carries Twitter's own error list; the alert is expected to show that
        // error's message.
        answers.put("/1.1/statuses/update.json", new Object[] { 403, "{\"errors\":[{\"code\":187,\"message\":\"Status is a duplicate.\"}]}" });
        WebView web = openTwitter();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, TwitterUtil.CALLBACK_URL + "?oauth_verifier=v1");
        await(() -> postText().isShown());
        clickPost();
        // Waits until the progress dialog shown during the post has been replaced by the error
        // alert.
        await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("Status is a duplicate.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The text is kept and the activity stays open, so the user can post again.
        assertEquals("I beat the dragon http://game.example", postText().getText().toString());
        assertFalse(twitter.get().isFinishing());

        // A failure without Twitter's own message is no success either.
        answers.put("/1.1/statuses/update.json", new Object[] { 503, "Over capacity" });
        // Kept so that the wait below needs a new alert rather than matching the old one.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        clickPost();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != first && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // Without an error body, the alert's message starts with the HTTP status code.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("503"));
        assertFalse(twitter.get().isFinishing());
    }

    @Test
    public void refusedSignInCancels() throws Exception {
        WebView web = openTwitter();
        // A callback carrying "denied" instead of a verifier cancels straight away, with no token
        // exchange.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, TwitterUtil.CALLBACK_URL + "?denied=req");
        finishAndExpect("SocialService.onTweetCancel");
    }

    @Test
    public void failedAccessTokenCancels() throws Exception {
        // With the access token step failing, the screen finishes and reports a cancel once the
        // background exchange has ended.
        answers.put("/oauth/access_token", new Object[] { 401, "Unauthorized" });
        WebView web = openTwitter();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, TwitterUtil.CALLBACK_URL + "?oauth_verifier=v1");
        await(() -> twitter.get().isFinishing());
        finishAndExpect("SocialService.onTweetCancel");
    }

    @Test
    public void missingRequestTokenShowsAlertThenCancels() throws Exception {
        // With the request token step failing, an alert with the sign-in error text is shown, and
        // pressing its positive button finishes the screen with a cancel.
        answers.put("/oauth/request_token", new Object[] { 401, "Unauthorized" });
        openTwitter();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(DragonApplication.getInstance().getResourceId("twitter_unable_signin", "string")),
                shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        finishAndExpect("SocialService.onTweetCancel");
    }
}
