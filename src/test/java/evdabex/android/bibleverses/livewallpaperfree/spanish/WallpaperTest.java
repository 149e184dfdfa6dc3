/*
 * Robolectric tests of CubeWallpaper2's engine with native graphics, so drawn pixels can be read
 * back. Each test starts the engine as the host does and draws frames into a bitmap while stepping
 * the main looper by the engine's 40 ms timer. It then checks engine fields, the saved
 * preferences, counts of light pixels and the activities that taps start. advance hides the engine
 * for one verse interval and shows it again, which is how a new verse and background are reached.
 * The licence check always fails here, since LicenseChecker calls dontAllow.
 */
package evdabex.android.bibleverses.livewallpaperfree.spanish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
	static final int W = 480, H = 800;
	Application app;
	CubeWallpaper2 service;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		// isUpgraded is static, so without this reset a test that sets it would leak into the next
		// one.
		CubeWallpaper2.isUpgraded = false;
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences(CubeWallpaper2.PREFNAME, Context.MODE_PRIVATE);
	}

	/** Starts the wallpaper as Android's host does. */
	CubeWallpaper2.CubeEngine start() {
		// Kept in a field because the licence test reads service.Allow.
		service = Robolectric.setupService(CubeWallpaper2.class);
		CubeWallpaper2.CubeEngine engine = (CubeWallpaper2.CubeEngine) service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, W, H);
		engine.onVisibilityChanged(true);
		return engine;
	}

	/** The surface's part of frames, with the engine's 40 ms timer between them. */
	static Bitmap frames(CubeWallpaper2.CubeEngine engine, int n) {
		Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < n; i++) {
			engine.drawCube(new Canvas(b));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
		}
		return b;
	}

	/** Hidden, then shown again once the verse interval has passed. */
	static void advance(CubeWallpaper2.CubeEngine engine) {
		engine.onVisibilityChanged(false);
		// Robolectric's clock moves only with idleFor, so this makes just over VerseInterval pass
		// while the engine is hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(engine.VerseInterval + 1));
		engine.onVisibilityChanged(true);
	}

	/** Pixels of the given colour, or of any light colour when color is 0. */
	static int count(Bitmap b, int x0, int y0, int x1, int y1, int color) {
		int n = 0;
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++) {
				int p = b.getPixel(x, y);
				// With color 0, a pixel counts when its blue, green and red bytes all exceed 200,
				// whatever its alpha. So 0xFFF0F0F0 counts, but the share blue 0xFF2F6FD0 fails on
				// its red byte, 0x2F.
				if (color == 0 ? (p & 0xFF) > 200 && (p >> 8 & 0xFF) > 200 && (p >> 16 & 0xFF) > 200 : p == color) n++;
			}
		return n;
	}

	void tap(CubeWallpaper2.CubeEngine engine, float x, float y) {
		// The tap's x and y go in as ints, dropping fractions.
		engine.onCommand(WallpaperManager.COMMAND_TAP, (int) x, (int) y, 0, null, false);
	}

	@Test
	public void drawsBackgroundVerseShareButtonAndCross() {
		CubeWallpaper2.CubeEngine engine = start();
		Bitmap b = frames(engine, 1);
		// After one frame the fade is at 4 and the text is thin; after 64 more it is at 255 and
		// bold, and hiding the engine puts both back.
		assertEquals(4, engine.alphavalue);
		assertFalse(engine.mTextPaint.isFakeBoldText());
		assertEquals(0xFF1A2A5C, b.getPixel(5, 5));
		b = frames(engine, 64);
		assertEquals(255, engine.alphavalue);
		assertTrue(engine.mTextPaint.isFakeBoldText());
		int top = (int) engine.ClickableTop, bottom = (int) engine.ClickableBottom;
		// Light text fills the verse band between ClickableTop and ClickableBottom, and a
		// 120-pixel strip above it where the cross is drawn. The share button's blue fills the
		// area below the band, right of FaceBookClickableLeft.
		assertTrue(count(b, 0, top, W, bottom, 0) > 200);
		assertTrue(count(b, W / 2 - 60, 0, W / 2 + 60, top, 0) > 50);
		assertTrue(count(b, (int) engine.FaceBookClickableLeft, bottom, W, (int) engine.FaceBookClickableBottom, 0xFF2F6FD0) > 500);
		engine.onVisibilityChanged(false);
		assertEquals(0, engine.alphavalue);
		assertFalse(engine.mTextPaint.isFakeBoldText());
	}

	@Test
	public void readsVersesInIso88591() {
		CubeWallpaper2.CubeEngine engine = start();
		// The verse file is read as ISO-8859-1, so accented letters such as ó come through intact.
		assertEquals("Juan 3:16", engine.CurrentVerseBook);
		assertTrue(engine.CurrentVerse.contains("amó Dios"));
		// Six verses when not upgraded; settingsApplyWhileRunning sees nine once upgraded.
		assertEquals(6, engine.VersesCount);
		assertTrue(engine.verses[4].startsWith("Actualización del software ahora"));
	}

	@Test
	public void advancesAndResumesAfterRestart() {
		CubeWallpaper2.CubeEngine engine = start();
		// A fresh start shows background 1; each advance steps it and saves background, verse and
		// Version, all 2 after one advance.
		assertEquals(1, engine.ImageIndex);
		advance(engine);
		assertEquals(2, engine.ImageIndex);
		assertEquals(2, prefs.getInt("background", 0));
		assertEquals(2, prefs.getInt("verse", 0));
		assertEquals(2, prefs.getInt("Version", 0));
		// A new engine picks up the saved state and steps once more, to background 3 and
		// Filipenses 4:13.
		engine = start();
		assertEquals(3, engine.ImageIndex);
		assertEquals("Filipenses 4:13", engine.CurrentVerseBook);
	}

	@Test
	public void firstRunWithSavedBackgroundIsVersion1() {
		prefs.edit().putInt("background", 5).commit();
		// With background saved but no FirstRun, the engine takes Version 1, steps 5 to 6 and
		// saves FirstRun as 1.
		CubeWallpaper2.CubeEngine engine = start();
		assertEquals(1, engine.Version);
		assertEquals(6, engine.ImageIndex);
		assertEquals(1, prefs.getInt("FirstRun", 0));
	}

	@Test
	public void backgroundsCycleSevenFreeAndNineteenUpgraded() {
		prefs.edit().putInt("background", 7).commit();
		CubeWallpaper2.CubeEngine engine = start();
		// Without the upgrade the backgrounds run 1 to 7, so a saved 7 steps round to 1. Upgraded,
		// they run on to 19, and background 8 also sets the text colour 0xFF45090E.
		assertEquals(1, engine.ImageIndex);
		CubeWallpaper2.isUpgraded = true;
		engine.ImageIndex = 7;
		engine.GetNextBackground();
		assertEquals(8, engine.ImageIndex);
		assertEquals(0xFF45090E, engine.mTextPaint.getColor());
		engine.ImageIndex = 19;
		engine.GetNextBackground();
		assertEquals(1, engine.ImageIndex);
	}

	@Test
	public void verseIndexWrapsBeforeTheEmptyTail() {
		prefs.edit().putInt("verse", 4).commit();
		CubeWallpaper2.CubeEngine engine = start();
		// Starting from saved verse 4 shows the Actualización text; the next advance wraps to Juan
		// 3:16 and saves verse 1.
		assertTrue(engine.CurrentVerse.startsWith("Actualización"));
		advance(engine);
		assertEquals("Juan 3:16", engine.CurrentVerseBook);
		assertEquals(1, prefs.getInt("verse", -1));
	}

	@Test
	public void settingsApplyWhileRunning() {
		CubeWallpaper2.CubeEngine engine = start();
		// The engine follows preference changes while running: verse_timeout is a string of
		// milliseconds, and cross_visible "0" removes the cross, so no light pixels appear above
		// the band.
		prefs.edit().putString("verse_timeout", "1000").putString("cross_visible", "0").commit();
		assertEquals(1000, engine.VerseInterval);
		Bitmap b = frames(engine, 70);
		assertEquals(0, count(b, W / 2 - 60, 0, W / 2 + 60, (int) engine.ClickableTop, 0));
		// A sharetimeout of 2 sets HideShare by the next frame.
		prefs.edit().putInt("sharetimeout", 2).commit();
		frames(engine, 1);
		assertTrue(engine.HideShare);
		// Upgraded 1 sets the static isUpgraded and raises VersesCount from 6 to 9.
		prefs.edit().putInt("Upgraded", 1).commit();
		assertTrue(CubeWallpaper2.isUpgraded);
		assertEquals(9, engine.VersesCount);
		engine.VerseIndex = 5;
		// Upgraded is unchanged in this commit, so Android's preferences don't report it again,
		// and VerseIndex must stay at 5.
		prefs.edit().putInt("Upgraded", 1).putString("cross_visible", "1").commit();
		assertEquals(5, engine.VerseIndex);
	}

	@Test
	public void shareTapStartsShareWithJpegAndVerse() {
		CubeWallpaper2.CubeEngine engine = start();
		frames(engine, 70);
		// A point 60 px inside the share button's left edge, halfway down it.
		float x = engine.FaceBookClickableLeft + 60, y = (engine.FaceBookClickableTop + engine.FaceBookClickableBottom) / 2;
		tap(engine, x, y);
		frames(engine, 1);
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(Share.class.getName(), share.getComponent().getClassName());
		assertTrue(share.getStringExtra("verse").startsWith("(Juan 3:16)  Porque"));
		// The picture is the whole drawn surface encoded as JPEG, so it decodes 480 px wide.
		byte[] data = share.getByteArrayExtra("data");
		assertEquals(W, BitmapFactory.decodeByteArray(data, 0, data.length).getWidth());
		tap(engine, x, y);
		frames(engine, 1);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void shareTapDoesNothingWhenDisabledOrMissed() {
		CubeWallpaper2.CubeEngine engine = start();
		frames(engine, 70);
		float y = (engine.FaceBookClickableTop + engine.FaceBookClickableBottom) / 2;
		// A tap 5 px left of the button is a miss. Then disable_share "0", which ShareTest shows
		// is stored when Share's box is ticked, makes a tap inside the button do nothing too.
		tap(engine, engine.FaceBookClickableLeft - 5, y);
		prefs.edit().putString("disable_share", "0").commit();
		tap(engine, W - 20, y);
		frames(engine, 1);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void upgradeTapOpensSetSummary() {
		prefs.edit().putInt("verse", 3).commit();
		CubeWallpaper2.CubeEngine engine = start();
		frames(engine, 1);
		float y = (engine.ClickableTop + engine.ClickableBottom) / 2;
		// Starting from saved verse 3, a tap on the verse band starts nothing. After one advance
		// UpgradeLinkActive is set, and the same tap starts SetSummary at once, with no frame
		// drawn in between.
		tap(engine, W / 2, y);
		assertNull(shadowOf(app).getNextStartedActivity());
		advance(engine);
		assertTrue(engine.UpgradeLinkActive);
		frames(engine, 1);
		tap(engine, W / 2, (engine.ClickableTop + engine.ClickableBottom) / 2);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(SetSummary.class.getName(), i.getComponent().getClassName());
		SetSummary summary = Robolectric.buildActivity(SetSummary.class, i).setup().get();
		summary.findViewById(R.id.getfull).performClick();
		Intent store = shadowOf(summary).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(summary.getString(R.string.fullurl), store.getDataString());
		// Following the store link records no upgrade in the preferences.
		assertFalse(prefs.contains("Upgraded"));
	}

	@Test
	public void licenceRefusalBlanksTheVerseAfterTheFirstAdvance() {
		CubeWallpaper2.CubeEngine engine = start();
		// Right after start Allow is still true and the verse shows. From the first advance Allow
		// is false, CurrentVerse is empty, and only the book moves on, to Salmos 23:1.
		assertFalse(engine.CurrentVerse.isEmpty());
		assertTrue(service.Allow);
		advance(engine);
		assertFalse(service.Allow);
		assertEquals("", engine.CurrentVerse);
		assertEquals("Salmos 23:1", engine.CurrentVerseBook);
	}
}
