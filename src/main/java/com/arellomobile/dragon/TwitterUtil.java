package com.arellomobile.dragon;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * twitter4j set up with the game's consumer key and secret (string resources), and the request
 * token of the sign-in in progress. twitter4j's URLs are its own settings (twitter4j.* properties).
 */
public class TwitterUtil {
    /** The callback that TwitterWebViewFragment catches. */
    public static final String CALLBACK_URL = "oauth://com.arellomobile.dragon-Twitter";

    /**
     * Replaced by a fresh instance after reset, so every sign-in starts with a new Twitter and no
     * token.
     */
    private static TwitterUtil instance = null;
    private final TwitterFactory twitterFactory;
    private final Twitter twitter;
    private RequestToken requestToken = null;

    private TwitterUtil() {
        DragonApplication app = DragonApplication.getInstance();
        ConfigurationBuilder builder = new ConfigurationBuilder();
        // A missing resource name resolves to 0, and getString then throws.
        builder.setOAuthConsumerKey(app.getString(app.getResourceId("twitter_consumer_key", "string")));
        builder.setOAuthConsumerSecret(app.getString(app.getResourceId("twitter_consumer_secret", "string")));
        twitterFactory = new TwitterFactory(builder.build());
        // The OAuth state of the sign-in lives in this one object.
        twitter = twitterFactory.getInstance();
    }

    /**
     * Shares the class lock with reset, so a caller never gets an instance while it is being
     * replaced.
     */
    public static synchronized TwitterUtil getInstance() {
        if (instance == null) {
            instance = new TwitterUtil();
        }
        return instance;
    }

    /** Forgets the sign-in in progress, so the next one asks for a new request token. */
    public static synchronized void reset() {
        // Holders of the old instance keep using it; only later getInstance calls build a new one.
        instance = null;
    }

    public TwitterFactory getTwitterFactory() {
        return twitterFactory;
    }

    public Twitter getTwitter() {
        return twitter;
    }

    /**
     * Asks Twitter for a request token once and keeps it until reset; null when that fails.
     */
    public synchronized RequestToken getRequestToken() {
        // A failed request leaves the token null, so the next call asks Twitter again.
        if (requestToken == null) {
            try {
                requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
            } catch (TwitterException e) {
                e.printStackTrace();
            }
        }
        return requestToken;
    }
}
