/*
 * Starts CubeWallpaper2's engine with the calls the wallpaper host makes (create, a 480x800
 * surface, visible). It renders 70 frames into an off-screen bitmap, with 40 ms of main-looper
 * time after each, saves the last as a PNG and prints the verse and book shown. It asserts
 * nothing; NATIVE graphics mode is what makes Robolectric draw real pixels into the bitmap.
 */
package evdabex.android.bibleverses.livewallpaperfree.spanish;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs CubeWallpaper2 as Android's wallpaper host does, draws a few dozen frames and
 * writes the last to target/wallpaper.png. Run with: mvn -B test -Dtest=WallpaperExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperExample {
	@Test
	public void run() throws Exception {
		CubeWallpaper2 service = Robolectric.setupService(CubeWallpaper2.class);
		CubeWallpaper2.CubeEngine engine = (CubeWallpaper2.CubeEngine) service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 480, 800);
		engine.onVisibilityChanged(true);
		// Under Robolectric the surface gives no canvas: each frame is drawn into a bitmap, and
		// the engine's own 40 ms timer runs between frames.
		Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// 70 frames give the fade-in time to finish; WallpaperTest sees alphavalue reach 255 after
		// 65.
		for (int i = 0; i < 70; i++) {
			engine.drawCube(new Canvas(frame));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
		}
		// A path relative to the working directory, which under Maven is the project folder.
		try (FileOutputStream out = new FileOutputStream("target/wallpaper.png")) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote target/wallpaper.png: " + engine.CurrentVerse + " (" + engine.CurrentVerseBook + ")");
	}
}
