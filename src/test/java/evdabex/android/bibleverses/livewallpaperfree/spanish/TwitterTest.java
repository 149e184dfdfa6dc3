/*
 * End-to-end tests of tweeting from Share against TwitterStandIn, a local HTTP server that
 * twitter4j is pointed at through system properties. The first test signs in, acting as the
 * browser by fetching the authorize URL and handing its redirect to PrepareRequestTokenActivity,
 * then tweets again once the token is saved. The second saves tokens the server never issued and
 * checks that nothing is posted. The app does its network work on its own threads and posts
 * results to the main looper, so await takes turns sleeping and idling that looper.
 */
package evdabex.android.bibleverses.livewallpaperfree.spanish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import evdabex.android.bibleverses.livewallpaperfree.spanish.twitter.PrepareRequestTokenActivity;
import twitterstandin.TwitterStandIn;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
	/**
	 * Static and shared by both tests, so statuses holds every post; the tests read its last entry
	 * or compare its size.
	 */
	static TwitterStandIn twitter;

	@BeforeClass
	public static void startStandIn() throws Exception {
		twitter = new TwitterStandIn();
		// Set before any twitter4j client is made, so every request goes to the local server.
		System.setProperty("twitter4j.restBaseURL", twitter.url() + "1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", twitter.url() + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", twitter.url() + "oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", twitter.url() + "oauth/access_token");
	}

	static Share startShare(String verse) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Share.class);
		i.putExtra("data", new byte[] {1});
		i.putExtra("verse", verse);
		return Robolectric.buildActivity(Share.class, i).setup().get();
	}

	/** Runs the main looper until done, while the app's network threads work. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// At most 400 rounds of 25 ms, about 10 s; on timeout it just returns and the next
		// assertion fails.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void signsInThenTweetsStraightAway() throws Exception {
		Share share = startShare("(Salmos 23:1)  Jehová es mi pastor; nada me faltará.");
		share.findViewById(R.id.Button02).performClick();
		Intent prepare = shadowOf(share).getNextStartedActivity();
		ActivityController<PrepareRequestTokenActivity> controller = Robolectric.buildActivity(PrepareRequestTokenActivity.class, prepare).setup();
		Intent[] browser = new Intent[1];
		// The one-element array lets the lambda pass the browser intent out.
		await(() -> (browser[0] = shadowOf(controller.get()).getNextStartedActivity()) != null);
		// The browser: the authorise page redirects to the app's callback.
		HttpURLConnection page = (HttpURLConnection) new URL(browser[0].getDataString()).openConnection();
		// The redirect is read rather than followed, since its Location is the app's
		// bibleverses-oauth callback.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		// Delivers the callback as the browser would, which reaches onNewIntent.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
		await(() -> controller.get().isFinishing());
		assertEquals("(Salmos 23:1)  Jehová es mi pastor; nada me faltará.", twitter.statuses.get(twitter.statuses.size() - 1));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(share);
		// TwitterStandIn's access tokens begin with "1-", so this shows the issued token was kept.
		assertTrue(prefs.getString("oauth_token", "").startsWith("1-"));

		// 13 characters of reference plus 5 × 40 of text make 213. The tweet is expected to hold
		// the first 136 and "...", 139 in all, a cut that TwitterUtils.sendTweet does not make.
		String verse = "(Juan 3:16)  " + "Porque de tal manera amó Dios al mundo. ".repeat(5);
		// With the token saved, Button02 posts directly without the sign-in activity; the toast is
		// awaited because the tweet goes out on another thread.
		startShare(verse).findViewById(R.id.Button02).performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Tweet sent !", ShadowToast.getTextOfLatestToast());
		assertEquals(verse.substring(0, 136) + "...", twitter.statuses.get(twitter.statuses.size() - 1));
	}

	@Test
	public void refusedTokenPostsNothing() throws Exception {
		int posted = twitter.statuses.size();
		Share share = startShare("(Salmos 23:1)  Jehová es mi pastor; nada me faltará.");
		PreferenceManager.getDefaultSharedPreferences(share).edit()
				.putString("oauth_token", "forged").putString("oauth_token_secret", "forged").commit();
		share.findViewById(R.id.Button02).performClick();
		// Saved tokens skip the sign-in even when the server will refuse them, so no activity
		// starts and only the toast reports the failure.
		assertNull(shadowOf(share).getNextStartedActivity());
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Tweet not sent !", ShadowToast.getTextOfLatestToast());
		assertEquals(posted, twitter.statuses.size());
	}
}
