/*
 * Runs an Android live wallpaper that shows a background picture, a fading-in Bible verse with its
 * reference, a wireframe cross spinning above the text, and a share button. While visible, each
 * CubeEngine redraws every 40 ms through a Handler loop of drawFrame and drawCube. The verse and
 * background advance only when the wallpaper becomes visible after VerseInterval has passed, and
 * both indices are saved in the PREFNAME preferences. Preference changes update the intervals, the
 * share options and the upgrade state. A one-time license check can clear Allow, which blanks the
 * verse. Taps on the bounds recorded by drawCube open other activities.
 */
package evdabex.android.bibleverses.livewallpaperfree.spanish;

import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CubeWallpaper2 extends WallpaperService {
	/**
	 * Public key handed to LicenseChecker in onCreate.
	 */
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	LicenseCheckerCallback mLicenseCheckerCallback;
	LicenseChecker mChecker;
	Handler mGHandler;
	/**
	 * Cleared by MyLicenseCheckerCallback on a refused or unmanaged license; once false, each
	 * showing of the wallpaper replaces the verse with an empty string, and nothing here sets it
	 * back to true.
	 */
	boolean Allow = true;
	/**
	 * Lives on the service and is shared by all engines, so the license check runs at most once
	 * per service instance, on the first verse change.
	 */
	boolean CheckDone = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Callback and checker are built here, but no check starts until an engine calls doCheck.
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		mChecker = new LicenseChecker(this, BASE64_PUBLIC_KEY);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		return new CubeEngine();
	}

	/**
	 * checkAccess answers asynchronously through mLicenseCheckerCallback, which may clear Allow;
	 * until then the verse stays visible.
	 */
	private void doCheck() {
		mChecker.checkAccess(mLicenseCheckerCallback);
	}

	/**
	 * Holds all drawing state for one wallpaper surface and listens to the preferences, so setting
	 * changes take effect without recreating the engine.
	 */
	class CubeEngine extends Engine  implements SharedPreferences.OnSharedPreferenceChangeListener{
		private final Handler mHandler = new Handler();
		/**
		 * Reposted by drawFrame to form the 40 ms frame loop on mHandler's thread.
		 */
		private final Runnable mDrawCube = new Runnable() {
			public void run() {
				drawFrame();
			}
		};
		private boolean mVisible;
		private float mCenterY;
		private float mCenterX;
		private float mOffset;
		private long mStartTime;
		private float mTouchX = -1;
		private float mTouchY = -1;
		private SharedPreferences mPrefs;
		Bitmap bm = null;
		
		
		/**
		 * Text opacity from 0 to 255, raised by alphachange each frame; from 0 it reaches 255
		 * after 64 frames (4 × 64 = 256, clamped), about 2.6 s at 40 ms per frame.
		 */
		int alphavalue=0;
		int alphachange=4;
		/**
		 * Background number 1..7, or 1..19 when upgraded; GetNextBackground increments before use,
		 * so a saved index shows the following picture when the engine starts.
		 */
		int ImageIndex = 0;
		/**
		 * Pieces of the verse file split on '|'; each piece holds the verse text and the reference
		 * separated by a tab.
		 */
		String[] verses = null;
		int VersesCount =0;
		int VerseIndex =0;
		String CurrentVerse = "empty";
		String CurrentVerseBook = "empty";
		
		long LastVerseTime  = 0L;
		long LastBackgroundTime = 0L;

		/**
		 * Milliseconds that must pass after LastVerseTime before the next showing brings a new
		 * verse and background.
		 */
		int VerseInterval = 60000;
		int BackGroundInterval=300000;
		
		/**
		 * 1 draws the cross; any other value hides it.
		 */
		int CrossVisible = 1;
		TextPaint mTextPaint;
		TextPaint mTextPaint2;
		float FontSize = 24f;
		
		
		/**
		 * Shadow radius and color put on the text once the fade completes; GetNextBackground sets
		 * them per picture, and 0 means no shadow.
		 */
		int SRadius = 5;
		int SColor = 0xFFFFFFFF;
		int Version = 2;
		/**
		 * Vertical span of the verse and reference in screen pixels, rewritten every frame by
		 * drawCube and tested by onCommand.
		 */
		float ClickableTop = 0f;
		float ClickableBottom = 0f;

		/**
		 * True when the current verse contains one of two promotional phrases; only then does a
		 * tap on the verse open SetSummary.
		 */
		boolean UpgradeLinkActive = false;
		/**
		 * Set by a tap on the share button; the next drawCube also paints onto a copy of the
		 * background in bmFaceBook, and drawFrame then sends that image to Share and clears the
		 * flag.
		 */
		boolean PostToFaceBook = false;
		Bitmap bmFaceBook = null;
		Bitmap bmShareButton = null;
		/**
		 * Share button hit box; its bottom and left are only updated on frames where the button is
		 * drawn.
		 */
		float FaceBookClickableTop = 0f;
		float FaceBookClickableBottom = 0f;
		float FaceBookClickableLeft = 0f;
		/**
		 * HideShare hides the button after a tap or after shareTimeout seconds, and is cleared
		 * only when a fade reaches full opacity; DisableShare comes from the disable_share
		 * preference.
		 */
		boolean HideShare = false;
		boolean DisableShare = false;
		int shareTimeout = 15;
		CubeEngine() {
			// Example: at density 2.0 the text is 32 px.
			FontSize = 16.0f * getApplicationContext().getResources().getDisplayMetrics().density;

	        bmShareButton = BitmapFactory.decodeResource(getResources(), R.drawable.save);

			// mPaint is a field initializer declared further down, so it already exists when this
			// constructor body runs; it strokes the cross lines.
			final Paint paint = mPaint;
			paint.setColor(0xffffffff);
			paint.setAntiAlias(true);
			paint.setStrokeWidth(2);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStyle(Paint.Style.STROKE);

			mTextPaint = new TextPaint();
			mTextPaint.setAntiAlias(true);
			mTextPaint.setTextSize(FontSize);
			mTextPaint.setColor(0xFFFFff00);
			// Text starts transparent so the first verse fades in.
			mTextPaint.setAlpha(0);
			mTextPaint.setAntiAlias(true);

			mTextPaint2 = new TextPaint();
			mTextPaint2.setAntiAlias(true);
			mTextPaint2.setTextSize(FontSize);
			mTextPaint2.setColor(0xFFFFff00);
			mTextPaint2.setAlpha(0);
			mTextPaint2.setAntiAlias(true);
			
			
			
			mStartTime = SystemClock.elapsedRealtime();
			LastVerseTime = SystemClock.elapsedRealtime(); 
			
			// Saved settings are read before the listener call below, so the string preference
			// verse_timeout overrides the integer verseinterval value.
			LoadSavedSettings();

			mPrefs = CubeWallpaper2.this.getSharedPreferences(PREFNAME,MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			// Called directly with a null key to apply every preference and build the cross model
			// before the first frame.
			onSharedPreferenceChanged(mPrefs, null);
			
			// Until this point, onSharedPreferenceChanged skips reloading verses on upgrade,
			// because onCreate loads them afterwards anyway.
			bLoading = false;
		}
		/**
		 * Field initializers run before the constructor body, so this is true throughout
		 * construction despite where it is declared.
		 */
		boolean bLoading = true;
		/**
		 * Re-reads every setting whatever key changed. The string values go through
		 * Integer.parseInt, so a non-numeric value throws NumberFormatException.
		 */
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			String versetimeout = prefs.getString("verse_timeout", "60000");
			VerseInterval = Integer.parseInt(versetimeout);

			String CrossEnabled = prefs.getString("cross_visible", "1");
			CrossVisible = Integer.parseInt(CrossEnabled);

			// Inverted: the value "0" disables sharing, and anything else enables it.
			String t = prefs.getString("disable_share", "1");
			int tt = Integer.parseInt(t);
			if(tt==0)
			{
				DisableShare = true;
			}
			else
			{
				DisableShare = false;
			}
			shareTimeout = prefs.getInt("sharetimeout", 15);
			
			// The upgrade flag is static and so affects every engine. Verses are reloaded from the
			// larger file only when the flag turns on after construction.
			int iUpgraded = prefs.getInt("Upgraded", 0);
			if (iUpgraded == 1)
			{
				if(!bLoading && isUpgraded==false)
				{
					isUpgraded = true;
					LoadVerses();
				}
				isUpgraded = true;
			}
			// The cross geometry is rebuilt on every preference change, even for unrelated keys.
			readModel("cross");

		}
		/**
		 * Looks up the string arrays name+"points" and name+"lines". Each point is "x y z", scaled
		 * by screen density; each line is "start end", zero-based indices into the points. A
		 * missing array makes getIdentifier return 0, and getStringArray then throws.
		 */
		private void readModel(String name) {
			int pid = getResources().getIdentifier(name + "points", "array",
					getPackageName());
			int lid = getResources().getIdentifier(name + "lines", "array",
					getPackageName());
			String[] p = getResources().getStringArray(pid);
			int numpoints = p.length;
			mOriginalPoints = new ThreeDPoint[numpoints];
			// The projected array is allocated alongside, so rotateAndProjectPoints can reuse its
			// objects every frame without allocating.
			mRotatedPoints = new ThreeDPoint[numpoints];
			for (int i = 0; i < numpoints; i++) {
				mOriginalPoints[i] = new ThreeDPoint();
				mRotatedPoints[i] = new ThreeDPoint();
				String[] coord = p[i].split(" ");
				mOriginalPoints[i].x = Float.valueOf(coord[0]) * getApplicationContext().getResources().getDisplayMetrics().density;
				mOriginalPoints[i].y = Float.valueOf(coord[1])* getApplicationContext().getResources().getDisplayMetrics().density;
				mOriginalPoints[i].z = Float.valueOf(coord[2])* getApplicationContext().getResources().getDisplayMetrics().density;
			}
			String[] l = getResources().getStringArray(lid);
			int numlines = l.length;
			mLines = new ThreeDLine[numlines];
			for (int i = 0; i < numlines; i++) {
				mLines[i] = new ThreeDLine();
				String[] idx = l[i].split(" ");
				mLines[i].startPoint = Integer.valueOf(idx[0]);
				mLines[i].endPoint = Integer.valueOf(idx[1]);
			}
		}
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
			// Shows the next background and the verse at the saved index as soon as the engine
			// exists.
			GetNextBackground();
			LoadVerses();
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			mHandler.removeCallbacks(mDrawCube);
			// Pairs with the registration in the constructor, so a destroyed engine no longer
			// receives preference callbacks.
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// mVisible gates the redraw loop in drawFrame.
			mVisible = visible;
			if (visible) {
				// The verse and background change only here, when the wallpaper becomes visible
				// after VerseInterval (60000 ms by default) has passed.
				if((SystemClock.elapsedRealtime()-LastVerseTime)>VerseInterval)
				{
					if(CheckDone == false)
					{
						CheckDone = true;
						doCheck();
					}

					GetNextBackground();
					// The index wraps once it exceeds VersesCount-2, so the last piece of the
					// split is never shown; with 5 pieces, indices 0..3 are used.
					if(VerseIndex>VersesCount-2)
					{
						VerseIndex = 0;
					}
					String temp[] = verses[VerseIndex].split("\t");
					CurrentVerse = temp[0];
					CurrentVerseBook = temp[1];
					
					// A verse containing either marker phrase turns its text area into a tap
					// target for SetSummary.
					if(CurrentVerse.contains("Actualizaci\u00f3n del software ahora"))
					{
						UpgradeLinkActive = true;
					}
					else if(CurrentVerse.contains("If you like this application"))
					{
						UpgradeLinkActive = true;
					}
					else
						UpgradeLinkActive = false;
					
					VerseIndex++;	
					if(VerseIndex>VersesCount-2)
					{
						VerseIndex = 0;
					}
					// Restarts both the verse interval and the share button timeout; the index
					// saved here already points at the next verse.
					LastVerseTime = SystemClock.elapsedRealtime();
					SharedPreferences pf = CubeWallpaper2.this.getSharedPreferences(PREFNAME,MODE_PRIVATE);
					SharedPreferences.Editor editor = pf.edit();
					editor.putInt("verse", VerseIndex);
					editor.commit();
				}
				// After a refused license check, each showing blanks the verse text while the
				// reference stays.
				if(Allow==false)
				{
					CurrentVerse = "";
				}
				drawFrame();
			} else {
				// Resetting opacity makes the verse fade in again on the next showing; bold comes
				// back only when that fade completes.
				alphavalue=0;
				mTextPaint.setFakeBoldText(false);
				mTextPaint2.setFakeBoldText(false);
				mHandler.removeCallbacks(mDrawCube);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			// Centers used to place the text and the cross.
			mCenterX = width / 2.0f;
			mCenterY = height / 2.0f;
			drawFrame();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);

		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Stops the loop, since there is no surface left to draw on.
			mVisible = false;
			mHandler.removeCallbacks(mDrawCube);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,float xOffsetStep, float yOffsetStep, int xPixelOffset,int yPixelOffset) {
			mOffset = xOffset;
			drawFrame();
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			if(event.getAction()==MotionEvent.ACTION_UP)
			{
				mTouchX = event.getX();
				mTouchY = event.getY();
			}
			else
			{
				mTouchX = -1;
				mTouchY = -1;
			}
			super.onTouchEvent(event);
		}

		/**
		 * Draws one frame and schedules the next. The canvas is posted in finally, so an exception
		 * inside drawCube does not leave the surface locked.
		 */
		void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			holder.getSurfaceFrame();
			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {
					drawCube(c);
				}
			} finally {
				if (c != null) {
					holder.unlockCanvasAndPost(c);
				}

				// The share image is complete only after drawCube has painted onto it, so it is
				// sent after the frame; the flag is cleared first so each tap sends once.
				if(PostToFaceBook==true)
				{
					PostToFaceBook = false;
					
					  ByteArrayOutputStream baos = new ByteArrayOutputStream();
				      // JPEG at quality 100; the bytes go to Share in the "data" extra along with
				      // the text "(reference)  verse".
				      bmFaceBook.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				      byte[] data = baos.toByteArray();
					
					Intent dialogIntent = new Intent(getBaseContext(), Share.class);
					dialogIntent.putExtra("data", data);
					dialogIntent.putExtra("verse", "(" + CurrentVerseBook + ")  " + CurrentVerse);
					// Required because the activity is started from a service context, outside any
					// task.
					dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplication().startActivity(dialogIntent);					
				}


			}
			// Removing the pending callback first keeps a single queued frame even when several
			// callbacks call drawFrame.
			mHandler.removeCallbacks(mDrawCube);
			if (mVisible) {
				// 40 ms per frame is about 25 frames per second.
				mHandler.postDelayed(mDrawCube, 40L);
			}
		}

		@Override
		public Bundle onCommand(String action, int x, int y, int z,Bundle extras, boolean resultRequest) {
			if (WallpaperManager.COMMAND_TAP.equals(action)) {
				if(y>ClickableTop && y<ClickableBottom && UpgradeLinkActive == true)
				{
					// BuildTarget 1 opens SetSummary; 2 does nothing with the tap.
					switch (BuildTarget) 
					{
					case 1:
						Intent dialogIntent = new Intent(getBaseContext(), SetSummary.class);
						dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplication().startActivity(dialogIntent);
						break;
					case 2:
						break;
					}
				}

				// A tap on the share area queues an image capture for the next frame and hides the
				// button at once, so a second tap is ignored.
				if(y>FaceBookClickableTop && y<FaceBookClickableBottom && x>FaceBookClickableLeft && HideShare==false && DisableShare==false)
				{
					PostToFaceBook = true;
					HideShare = true;
				}
	
			}
			return super.onCommand(action, x, y, z, extras,resultRequest);
		}

		/**
		 * Paints the background, verse, reference, share button and cross in that order. One
		 * canvas translation moves down through the text and then back up for the cross, and save
		 * and restore undo it. Also updates the tap bounds that onCommand uses.
		 */
		void drawCube(Canvas c) {
			float y; 
			float x;
			x =  mCenterX;
			y =  (float) (mCenterY * 0.90);
			float newsize=0f;
			Canvas c1 = null;
			boolean ShareButtonVisible = false;
			c.save();
			if(bm!=null)
			{
				
				// The decoded picture is replaced by a scaled copy, so later frames skip scaling
				// until the canvas size changes.
				if(bm.getWidth()!=c.getWidth() || bm.getHeight()!=c.getHeight())
				{
					if(c.getWidth()<c.getHeight())	
					{
						//Portrait
						bm = Bitmap.createScaledBitmap(bm, c.getWidth(), c.getHeight(), true);
					}
					else
					{
						//Landscape
						float r = c.getWidth()/(float)(bm.getWidth());
						// Landscape keeps the aspect ratio by matching the width. Example: a
						// 720×1280 picture on a 1280×720 canvas gives r ≈ 1.78 and a height of
						// about 2275.
						newsize = bm.getHeight()*r;
						bm = Bitmap.createScaledBitmap(bm, c.getWidth(), (int)(newsize), true);
					}
				}

				// In landscape the tall picture is centered vertically; for the example above it
				// is drawn at y = -(2275 - 720) / 2 ≈ -777.
				if(c.getWidth()<c.getHeight())	
				{
					//Portrait
					c.drawBitmap(bm, 0, 0, null);
				}
				else
				{
					//Landscape
					c.drawBitmap(bm, 0, -(bm.getHeight()-c.getHeight())/2, null);
				}

			}
			
			// The copy is mutable, so the text can be drawn onto it through c1.
			if(PostToFaceBook==true)
			{
					bmFaceBook = bm.copy(Bitmap.Config.ARGB_8888 , true);
					c1 = new Canvas(bmFaceBook);
			}
			
			
			// Shadow and bold are added only when the fade ends, and the share button is allowed
			// back at that same moment.
			if(alphavalue!=255)
			{
				alphavalue+= alphachange;
				if(alphavalue>=255)
				{
					alphavalue = 255;
					HideShare = false;
					if(SRadius>0)
					{
						mTextPaint.setShadowLayer(SRadius,0,0,SColor);
						mTextPaint2.setShadowLayer(SRadius,0,0,SColor);
					}
					mTextPaint.setFakeBoldText(true);
					mTextPaint2.setFakeBoldText(true);
				}
			}
			mTextPaint.setAlpha(alphavalue);
			mTextPaint2.setAlpha(alphavalue);
			// The layout width equals the canvas width, so long verses wrap and each line is
			// centered.
			StaticLayout sl = new StaticLayout(CurrentVerse, mTextPaint,
			        c.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);
			
			// Puts the middle of the verse block at the vertical center of the screen.
			y = (float) (mCenterY - sl.getHeight()*.5);
			c.translate(0,y);
			sl.draw(c);
			if(PostToFaceBook==true)
			{
				c1.translate(0,y);
				sl.draw(c1);
			}
			ClickableTop = y;

			// The reference is right-aligned, and the four trailing spaces keep it away from the
			// right edge.
			StaticLayout sl2 = new StaticLayout(CurrentVerseBook + "    ", mTextPaint,
			        c.getWidth(), Layout.Alignment.ALIGN_OPPOSITE, 1.0F, 0.0F, true);
			
			// Translations accumulate, so the reference now sits half its own height below the
			// verse.
			c.translate(0, sl.getHeight() + (float)(sl2.getHeight()*.5));
			sl2.draw(c);
			// Absolute pixels, because y was measured on the canvas before any translation.
			ClickableBottom = y + sl.getHeight() + sl2.getHeight() ; 

			if(PostToFaceBook==true)
			{
				c1.translate(0, sl.getHeight() + (float)(sl2.getHeight()*.5));
				sl2.draw(c1);
			}
			
			FaceBookClickableTop = y + sl.getHeight() + sl2.getHeight() ; 

			// The button shows only after the fade, in portrait, and for shareTimeout seconds
			// after LastVerseTime (15 gives 15000 ms). Otherwise HideShare turns true and stays so
			// until the next fade ends.
			if (alphavalue == 255 && DisableShare==false && HideShare == false)
			{
				if((SystemClock.elapsedRealtime()-LastVerseTime)>shareTimeout*1000)
				{
					HideShare = true;
				}
				else
				{
					if(c.getWidth()<c.getHeight())	
					{
						c.translate(0, sl2.getHeight() + (float)(sl2.getHeight()*.5));
						// The button sits 1.2 button widths from the right edge; the hit box's
						// left edge then moves half a width further left to widen the target.
						FaceBookClickableLeft = (float)((c.getWidth()-bmShareButton.getWidth()*1.2));
						c.drawBitmap(bmShareButton, FaceBookClickableLeft, 0, null);
						FaceBookClickableLeft = FaceBookClickableLeft - bmShareButton.getWidth()/2;			
						FaceBookClickableBottom = FaceBookClickableTop + bmShareButton.getHeight() + sl2.getHeight() ; 
						ShareButtonVisible = true;
					}
					else
						HideShare = true;
				}
			}

			// Rotate the cross around the Y axis by the elapsed time
			final long now = SystemClock.elapsedRealtime();
			final float xrot = 0;
			// One radian per second of elapsed time, so a full turn takes about 6.3 seconds; xrot
			// stays 0.
			final float yrot = (now - mStartTime) / 1000f;
			rotateAndProjectPoints(xrot, yrot);
			// Height from projected point 0 to point 6, so the model needs at least seven points.
			float CrossHeight = (float) ((mRotatedPoints[6].y - mRotatedPoints[0].y)/1.8);
			// Moves up from the current translation, which is below the text (and the share
			// button's row when shown), so the cross sits above the verse at the horizontal center.
			if(ShareButtonVisible==false)
				y = -(sl.getHeight() + CrossHeight+ (float)(sl2.getHeight()*.5));
			else
				y = -(sl.getHeight() + CrossHeight+ (sl2.getHeight()+sl2.getHeight()));
				
			// Moves to the horizontal center; model coordinates are centered on this origin.
			c.translate(x,y);
			if(CrossVisible==1)
				drawLines(c);
			c.restore();
		}
		/**
		 * Rotates every original point about X and then Y, and projects it into mRotatedPoints.
		 * Dividing by 4 - z/400 shrinks a point at z = 0 to a quarter and a point at z = 400 to a
		 * third, so points with larger z look larger.
		 */
		void rotateAndProjectPoints(float xrot, float yrot) {
			final int n = mOriginalPoints.length;
			for (int i = 0; i < n; i++) {
				final ThreeDPoint p = mOriginalPoints[i];
				final float x = p.x;
				final float y = p.y;
				final float z = p.z;
				// rotate around X axis
				float newy = (float) (y * Math.cos(xrot) + z * Math.sin(xrot));
				float newz = (float) (y * -Math.sin(xrot) + z * Math.cos(xrot));
				// rotate around Y axis
				float newx = (float) (x * Math.cos(yrot) + newz * Math.sin(yrot));
				newz = (float) (x * -Math.sin(yrot) + newz * Math.cos(yrot));
				// Project to 2D
				float screenX = newx / (4f-newz/400f);
				float screenY = newy / (4f-newz/400f);

				mRotatedPoints[i].x = screenX;
				mRotatedPoints[i].y = screenY;
				// Only x and y are read after projection.
				mRotatedPoints[i].z = 0;
			}
		}
		/**
		 * Draws each line between its projected endpoints with mPaint's 2 px white round-capped
		 * stroke.
		 */
		void drawLines(Canvas c) {
			final int n = mLines.length;
			for (int i = 0; i < n; i++) {
				final ThreeDLine l = mLines[i];
				final ThreeDPoint start = mRotatedPoints[l.startPoint];
				final ThreeDPoint end = mRotatedPoints[l.endPoint];
				c.drawLine(start.x, start.y, end.x, end.y, mPaint);
			}
		}

		void drawTouchPoint(Canvas c) {
			if (mTouchX >= 0 && mTouchY >= 0) {
				if(mTouchY > ClickableTop)
				{
				}
			}
		}

		/**
		 * Advances to the next picture, wrapping to 1 after 7, or after 19 when upgraded, then
		 * sets text color and shadow for that picture and saves the index. Example: a saved 7 on
		 * the free set becomes 8, which wraps to 1.
		 */
		void GetNextBackground()
		{
			ImageIndex++;
			if(isUpgraded)
			{
				if(ImageIndex>19)
				{
					ImageIndex=1;
				}				
			}
			else
			{
				if(ImageIndex>7)
				{
					ImageIndex=1;
				}
			}
				
			// Clears the previous picture's shadow; pictures that set no SRadius of their own keep
			// none.
			mTextPaint.setShadowLayer(0,0,0,0xFFFFFFFF);
			mTextPaint2.setShadowLayer(0,0,0,0xFFFFFFFF);
			
			SRadius = 0; 
			SColor = 0xFFFFFFFF;
			
			
			switch(ImageIndex)
			{
			case 1:

				bm = BitmapFactory.decodeResource(getResources(), R.drawable.p1);
				mTextPaint.setColor(0xFFFFFFFF);
				mTextPaint2.setColor(0xFFFFFFFF);
				SRadius = 3;
				SColor = 0xFF000000;
				break;
			case 2:
				bm = BitmapFactory.decodeResource(getResources(), R.drawable.p2);
				mTextPaint.setColor(0xFFFFFFFF);
				mTextPaint2.setColor(0xFFFFFFFF);
				break;
			case 3:
				bm = BitmapFactory.decodeResource(getResources(), R.drawable.p3);
				mTextPaint.setColor(0xFFFFFFFF);
				mTextPaint2.setColor(0xFFFFFFFF);
				break;
			case 4:
				bm = BitmapFactory.decodeResource(getResources(), R.drawable.p4);
				mTextPaint.setColor(0xFFFFFFFF);
				mTextPaint2.setColor(0xFFFFFFFF);
				SRadius = 3;
				SColor = 0xFF000000;
				break;
			case 5:
				bm = BitmapFactory.decodeResource(getResources(), R.drawable.p5);
				mTextPaint.setColor(0xFFFFFF00);
				mTextPaint2.setColor(0xFFFFFF00);
				SRadius = 3;
				SColor = 0xFF000000;
				break;
			case 6:
				bm = BitmapFactory.decodeResource(getResources(), R.drawable.p6);
				mTextPaint.setColor(0xFFFFFF00);
				mTextPaint2.setColor(0xFFFFFF00);
				SRadius = 3;
				SColor = 0xFF000000;
				break;
			case 7:
				bm = BitmapFactory.decodeResource(getResources(), R.drawable.p7);
				mTextPaint.setColor(Color.rgb(69,9,14));
				mTextPaint2.setColor(Color.rgb(69,9,14));
				SRadius = 7;
				SColor = 0xFFFFFFFF;
				break;
			case 8:
				bm = BitmapFactory.decodeResource(getResources(), R.drawable.p8);
				mTextPaint.setColor(Color.rgb(69,9,14));
				mTextPaint2.setColor(Color.rgb(69,9,14));
				SRadius = 7;
				SColor = 0xFFFFFFFF;
				break;
			case 9:
				bm = BitmapFactory.decodeResource(getResources(), R.drawable.p9);
				mTextPaint.setColor(0xFFFFFFFF);
				mTextPaint2.setColor(0xFFFFFFFF);
				SRadius = 3;
				SColor = 0xFF000000;
				break;
			case 10:
				bm = BitmapFactory.decodeResource(getResources(), R.drawable.p10);
				mTextPaint.setColor(0xFFFFFFFF);
				mTextPaint2.setColor(0xFFFFFFFF);
				break;
			case 11:
				bm = BitmapFactory.decodeResource(getResources(), R.drawable.p11);
				mTextPaint.setColor(0xFFFFFFFF);
				mTextPaint2.setColor(0xFFFFFFFF);
				SRadius = 3;
				SColor = 0xFF000000;
				break;
			case 12:
				bm = BitmapFactory.decodeResource(getResources(), R.drawable.p12);
				mTextPaint.setColor(0xFFFFFFFF);
				mTextPaint2.setColor(0xFFFFFFFF);
				SRadius = 3;
				SColor = 0xFF000000;
				break;
			case 13:
				bm = BitmapFactory.decodeResource(getResources(), R.drawable.p13);
				mTextPaint.setColor(0xFFFFFFFF);
				mTextPaint2.setColor(0xFFFFFFFF);
				SRadius = 3;
				SColor = 0xFF000000;
				break;
			case 14:
				bm = BitmapFactory.decodeResource(getResources(), R.drawable.p14);
				mTextPaint.setColor(0xFFFFFF00);
				mTextPaint2.setColor(0xFFFFFF00);
				break;
			case 15:
				bm = BitmapFactory.decodeResource(getResources(), R.drawable.p15);
				mTextPaint.setColor(0xFFFFFFFF);
				mTextPaint2.setColor(0xFFFFFFFF);
				break;
			case 16:
				bm = BitmapFactory.decodeResource(getResources(), R.drawable.p16);
				mTextPaint.setColor(0xFFFFFF00);
				mTextPaint2.setColor(0xFFFFFF00);
				SRadius = 3;
				SColor = 0xFF000000;
				break;
			case 17:
				bm = BitmapFactory.decodeResource(getResources(), R.drawable.p17);
				mTextPaint.setColor(0xFFFFFF00);
				mTextPaint2.setColor(0xFFFFFF00);
				SRadius = 3;
				SColor = 0xFF000000;
				break;
			case 18:
				bm = BitmapFactory.decodeResource(getResources(), R.drawable.p18);
				mTextPaint.setColor(0xFF000000);
				mTextPaint2.setColor(0xFF000000);
				SRadius = 3;
				SColor = 0xFFFFFFFF;
				break;
			case 19:
				bm = BitmapFactory.decodeResource(getResources(), R.drawable.p19);
				mTextPaint.setColor(0xFFFFFF00);
				mTextPaint2.setColor(0xFFFFFF00);
				SRadius = 6;
				SColor = 0xFF000000;
				break;
			}
			
			LastBackgroundTime = SystemClock.elapsedRealtime();
			SharedPreferences pf = CubeWallpaper2.this.getSharedPreferences(PREFNAME,MODE_PRIVATE);
			SharedPreferences.Editor editor = pf.edit();
			// Saved so the next engine continues from this picture.
			editor.putInt("background", ImageIndex);
			editor.commit();
				
		}


	    /**
	     * Reads the verse file (versesfull.txt when upgraded), splits it on '|', shows the piece
	     * at VerseIndex and moves the index on by one. After an IOException the text stays empty
	     * and the earlier array is kept.
	     */
	    private void LoadVerses() 
	    { 
	    	AssetManager am = CubeWallpaper2.this.getAssets();
	    	
	    	InputStream ip1 = null;
	    	String temp="";
			try {
				if(isUpgraded)
					ip1 = am.open("versesfull.txt");
				else
					ip1 = am.open("verses.txt");

				temp = inputStreamToString(ip1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
			// An empty file also keeps the previous verses and count.
			if(temp.length()>0)
			{
				
				verses = temp.split("\\|");
				VersesCount = verses.length;
			}
				
				// Restarts the interval, so the verse just loaded stays until VerseInterval has
				// passed.
				LastVerseTime = SystemClock.elapsedRealtime(); 
				if(VerseIndex>VersesCount-2)
				{
					VerseIndex = 0;
				}
				// Each piece needs a tab, or temp1[1] throws ArrayIndexOutOfBoundsException.
				String temp1[] = verses[VerseIndex].split("\t");
				CurrentVerse = temp1[0];
				CurrentVerseBook = temp1[1];
				VerseIndex++;
	    	
	        
	    } 
	    
	    /**
	     * Reads the stream line by line and rejoins the lines with '\n', so a verse piece may span
	     * line breaks; both streams are closed before returning.
	     */
	    public String inputStreamToString(InputStream is) throws IOException {
	        String line = "";
	        StringBuffer sBuffer = new StringBuffer();
	        DataInputStream dataIO = new DataInputStream(is);
	        while((line = dataIO.readLine()) != null)
	        {
	        	sBuffer.append(line + "\n");
	        }
	       
	        dataIO.close();
	        is.close();
	        
	        return sBuffer.toString();
	    }

	    /**
	     * On the first run, which is marked by a missing FirstRun value, Version is set to 2 when
	     * no background was ever saved and to 1 otherwise, then stored; later runs read it back.
	     * Afterwards it restores the background, the verse index and the intervals.
	     */
	    private void LoadSavedSettings()
	    {
			SharedPreferences pf = CubeWallpaper2.this.getSharedPreferences(PREFNAME,MODE_PRIVATE);
			int FirstRun = pf.getInt("FirstRun", -1);		
			if(FirstRun==-1)
			{
				SharedPreferences.Editor editor = pf.edit();
				editor.putInt("FirstRun", 1);
				int t = pf.getInt("background", -1);
				if(t==-1)
				{
					Version = 2;
				}
				else
				{
					Version = 1;
				}
				
				editor.putInt("Version", Version);
				editor.commit();
			}
			else
			{
				Version = pf.getInt("Version", 2);
			}	

			ImageIndex = pf.getInt("background", 0);
			VerseIndex = pf.getInt("verse", 0);
			// Overwritten right after construction by the verse_timeout preference in
			// onSharedPreferenceChanged.
			VerseInterval = pf.getInt("verseinterval", 60000);
			BackGroundInterval= pf.getInt("backgroundinterval", 3600000);
	    }
	    
		/**
		 * Initialized before the constructor body, which then sets its color and stroke.
		 */
		private final Paint mPaint = new Paint();

		// X, Y, and Z position of points
	    private ThreeDPoint[] mOriginalPoints;
	    /**
	     * Projected 2D positions, rewritten every frame.
	     */
	    private ThreeDPoint[] mRotatedPoints;

	    // An array of lines describing sets of indices from mRotatedPoints
	    private ThreeDLine[] mLines;

	}
	
	/**
	 * Can only clear Allow: allow() changes nothing, dontAllow() clears it, and among the error
	 * codes only NOT_MARKET_MANAGED clears it.
	 */
	class MyLicenseCheckerCallback implements LicenseCheckerCallback {
		  public void allow() 
		  {
		  }

		  public void dontAllow() 
		  {
		      Allow = false;
		  }

		  public void applicationError(ApplicationErrorCode errorCode) 
		  {
			  switch (errorCode) {
			  case NOT_MARKET_MANAGED:
				  Allow = false;
				  break;
			  }
		  }
		}

	static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };	
    /**
     * Name of the private preferences file that holds both the settings and the saved indices.
     */
    static String PREFNAME = "BIBLEVERSESFREE";
    /**
     * Chooses what a tap on a promotional verse does in onCommand.
     */
    static int BuildTarget = 1;
    /**
     * Static, so every engine in the process sees the same upgrade state.
     */
    public static boolean isUpgraded = false;
    	
	/**
	 * Coordinates in pixels; the projected copies keep z at 0.
	 */
	static class ThreeDPoint {
		float x;
		float y;
		float z;
	}

	/**
	 * Indices into the projected point array.
	 */
	static class ThreeDLine {
		int startPoint;
		int endPoint;
	}
}
