/*
 * Saves the JPEG bytes from the "data" extra as facebook.jpg at the root of external storage. It
 * then sends that file, with the "verse" extra as text, through a chooser whose send intent is
 * limited to the com.facebook.katana package, and finishes in every case. A failed write shows a
 * toast and ends the activity before anything is sent.
 */
package evdabex.android.bibleverses.livewallpaperfree.spanish;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Hands the shared picture and verse to the Facebook app, then finishes.
 */
public class FacebookLaunch extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		byte[] data = getIntent().getExtras().getByteArray("data");
		String verse = getIntent().getExtras().getString("verse");

		File photo = new File(Environment.getExternalStorageDirectory(), "facebook.jpg");
		try (FileOutputStream fos = new FileOutputStream(photo)) {
			fos.write(data);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "Image not saved !", Toast.LENGTH_LONG).show();
			// finish() only asks for the activity to close, so the return is what stops the send
			// from going on with a file that was never written.
			finish();
			return;
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.setPackage("com.facebook.katana");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + photo.getPath()));
		intent.putExtra(Intent.EXTRA_TEXT, verse);
		// The chooser wraps this intent in its own, which is why ShareTest reads the send intent
		// from the chooser's EXTRA_INTENT.
		startActivity(Intent.createChooser(intent, "Facebook"));
		finish();
	}
}
