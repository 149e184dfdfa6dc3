/*
 * Keeps the consumer key and the preference keys for a user's access token, and tweets with them.
 * isAuthenticated only checks that both token parts are saved, and sendTweet builds a new
 * twitter4j client from the saved token, posts msg unchanged and lets any error reach the caller.
 */
package evdabex.android.bibleverses.livewallpaperfree.spanish.twitter;

import android.content.SharedPreferences;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Tweets over the access token that PrepareRequestTokenActivity keeps in the preferences.
 */
public class TwitterUtils {
	// Placeholders: this app's keys from Twitter.
	static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	static final String TOKEN = "oauth_token";
	static final String TOKEN_SECRET = "oauth_token_secret";

	public static boolean isAuthenticated(SharedPreferences prefs) {
		return prefs.getString(TOKEN, null) != null && prefs.getString(TOKEN_SECRET, null) != null;
	}

	public static void sendTweet(SharedPreferences prefs, String msg) throws Exception {
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		// Missing parts are read as empty strings rather than checked here; isAuthenticated is
		// where their presence is tested.
		twitter.setOAuthAccessToken(new AccessToken(prefs.getString(TOKEN, ""), prefs.getString(TOKEN_SECRET, "")));
		twitter.updateStatus(msg);
	}
}
