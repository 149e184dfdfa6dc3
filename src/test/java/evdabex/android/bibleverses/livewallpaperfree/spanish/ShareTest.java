/*
 * Robolectric tests of Share and FacebookLaunch that click their views as a user would and read
 * the intents they start from Robolectric's shadows. Each test starts Share with a small real JPEG
 * and a fixed verse, passed in the extras the wallpaper uses. It then checks the saved share
 * settings, the e-mail intents, or the hand-off to FacebookLaunch and its Facebook chooser.
 */
package evdabex.android.bibleverses.livewallpaperfree.spanish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	static final String VERSE = "(Salmos 23:1)  Jehová es mi pastor; nada me faltará.";
	byte[] jpeg;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An 8x8 bitmap compressed at quality 100, so the saved photos can be compared with these
		// exact bytes.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
		jpeg = out.toByteArray();
		// Share.PREFNAME names the file Share keeps its settings in; Robolectric gives each test a
		// fresh application, so the file starts empty.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Share.PREFNAME, Context.MODE_PRIVATE);
	}

	/** Started as the wallpaper starts it. */
	Share start() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Share.class);
		i.putExtra("data", jpeg);
		i.putExtra("verse", VERSE);
		// setup() runs the activity through create, start, resume and visible, so its views can be
		// clicked at once.
		return Robolectric.buildActivity(Share.class, i).setup().get();
	}

	static Intent chosen(Activity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// Each send intent is wrapped in a chooser; the wrapped one is the chooser's EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void settingsAreSavedAndShownAgain() {
		Share share = start();
		// Defaults on first start: image alpha 100, box unticked, and position 14 of the spinner's
		// 30 entries.
		assertEquals(100, ((ImageView) share.findViewById(R.id.ImageView01)).getImageAlpha());
		CheckBox check = share.findViewById(R.id.checkBox3);
		Spinner spinner = share.findViewById(R.id.spinner1);
		assertFalse(check.isChecked());
		assertEquals(14, spinner.getSelectedItemPosition());
		assertEquals(30, spinner.getCount());
		check.performClick();
		spinner.setSelection(4);
		// The spinner reports a new selection through a posted callback, so the looper is idled
		// before the preferences are read.
		shadowOf(Looper.getMainLooper()).idle();
		// A ticked box is saved as "0" under disable_share and an unticked one as "1"; the
		// spinner's position, not its text, goes under sharetimeout.
		assertEquals("0", prefs.getString("disable_share", null));
		assertEquals(4, prefs.getInt("sharetimeout", -1));
		// A second Share reads the saved values back into its views.
		share = start();
		assertTrue(((CheckBox) share.findViewById(R.id.checkBox3)).isChecked());
		assertEquals(4, ((Spinner) share.findViewById(R.id.spinner1)).getSelectedItemPosition());
		((CheckBox) share.findViewById(R.id.checkBox3)).performClick();
		assertEquals("1", prefs.getString("disable_share", null));
	}

	@Test
	public void emailSavesPhotoAndOffersIt() throws Exception {
		Share share = start();
		share.findViewById(R.id.Button03).performClick();
		Intent send = chosen(share);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// Share writes the picture as photo.jpg and offers that file, byte for byte the JPEG it
		// was given.
		assertTrue(stream.getPath().endsWith("/photo.jpg"));
		assertArrayEquals(jpeg, Files.readAllBytes(new File(stream.getPath()).toPath()));
	}

	@Test
	public void contactOpensEmailToTheContactAddress() {
		Share share = start();
		share.findViewById(R.id.aboutemail).performClick();
		Intent send = chosen(share);
		assertEquals("contact@lumenstudio.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void facebookGetsThePictureAndVerse() throws Exception {
		Share share = start();
		share.findViewById(R.id.Button01).performClick();
		Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FacebookLaunch.class.getName(), launch.getComponent().getClassName());
		// Built from the intent Share sent, so it gets the same data and verse extras.
		FacebookLaunch facebook = Robolectric.buildActivity(FacebookLaunch.class, launch).setup().get();
		Intent send = chosen(facebook);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals("com.facebook.katana", send.getPackage());
		assertEquals(VERSE, send.getStringExtra(Intent.EXTRA_TEXT));
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertArrayEquals(jpeg, Files.readAllBytes(new File(stream.getPath()).toPath()));
		// onCreate ends with finish(), so the activity is already finishing when setup returns.
		assertTrue(facebook.isFinishing());
	}
}
