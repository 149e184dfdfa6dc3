/*
 * Signs the user in to Twitter with OAuth and then posts one tweet, in two phases that share the
 * twitter and requestToken fields. onCreate gets a request token on a worker thread and, through
 * mHandler, opens its authorization URL in a browser. The redirect to CALLBACK_URL comes back in
 * onNewIntent, which on another thread trades the token and its oauth_verifier for an access
 * token, saves it under TwitterUtils.TOKEN and TOKEN_SECRET, and calls TwitterUtils.sendTweet. Any
 * failure posts the notSent toast, and both phases end by posting finisher.
 */
package evdabex.android.bibleverses.livewallpaperfree.spanish.twitter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Signs in to Twitter with OAuth in the browser, keeps the access token, then tweets "tweet_msg".
 * The browser comes back through the manifest's intent-filter for CALLBACK_URL.
 */
public class PrepareRequestTokenActivity extends Activity {
	static final String CALLBACK_URL = "bibleverses-oauth://callback";
	/**
	 * Made on the main thread, so whatever the workers post to it (startActivity, toasts, finish)
	 * runs there.
	 */
	private final Handler mHandler = new Handler();
	private Twitter twitter;
	private RequestToken requestToken;
	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(TwitterUtils.CONSUMER_KEY, TwitterUtils.CONSUMER_SECRET);
		// Network calls must stay off the main thread, where Android throws
		// NetworkOnMainThreadException.
		new Thread() {
			public void run() {
				try {
					requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
					final Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthorizationURL()));
					mHandler.post(new Runnable() {
						public void run() {
							startActivity(browser);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.post(notSent);
					mHandler.post(finisher);
				}
			}
		}.start();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		final Uri uri = intent.getData();
		// Only the OAuth callback is acted on; any other new intent is ignored and the activity
		// stays open.
		if (uri == null || !uri.toString().startsWith(CALLBACK_URL)) {
			return;
		}
		// getIntent() still gives the intent that started the activity, since onNewIntent doesn't
		// replace it, so this is the message the caller put in.
		final String msg = getIntent().getStringExtra("tweet_msg");
		new Thread() {
			public void run() {
				try {
					AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, uri.getQueryParameter("oauth_verifier"));
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(TwitterUtils.TOKEN, accessToken.getToken());
					editor.putString(TwitterUtils.TOKEN_SECRET, accessToken.getTokenSecret());
					// The token is saved before the tweet, so it stays stored even if sendTweet
					// then fails.
					editor.commit();
					TwitterUtils.sendTweet(prefs, msg);
				} catch (Exception e) {
					e.printStackTrace();
					mHandler.post(notSent);
				}
				// Posted after success and failure alike, so the activity always closes once the
				// callback has been handled.
				mHandler.post(finisher);
			}
		}.start();
	}

	private final Runnable notSent = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), "Tweet not sent !", Toast.LENGTH_LONG).show();
		}
	};

	private final Runnable finisher = new Runnable() {
		public void run() {
			finish();
		}
	};
}
