/*
 * Shows the setsummary layout and, on a click of getfull, opens the URL in the fullurl string with
 * a plain view intent, leaving the system to pick the app that handles it; it stores nothing, so
 * it never marks the wallpaper as upgraded.
 */
package evdabex.android.bibleverses.livewallpaperfree.spanish;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

/**
 * Upgrade screen: says what the full version adds and opens its store page.
 */
public class SetSummary extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setsummary);
		findViewById(R.id.getfull).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.fullurl))));
			}
		});
	}
}
