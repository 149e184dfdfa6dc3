/*
 * Shows a share screen for a verse handed over by the launching intent as an image byte array and
 * a text string, with Facebook, email and Twitter buttons plus two settings kept in the
 * "BIBLEVERSESFREE" preferences. onCreate reads the extras, restores the disable-share checkbox
 * and the timeout spinner from those preferences, and wires listeners that commit each change at
 * once. Email first writes the bytes to a fixed file on external storage and attaches it. Twitter
 * either posts directly on a background thread or passes a trimmed message to the token activity.
 * Tweet results come back to the screen as runnables posted to a Handler.
 */
package evdabex.android.bibleverses.livewallpaperfree.spanish;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import evdabex.android.bibleverses.livewallpaperfree.spanish.twitter.PrepareRequestTokenActivity;
import evdabex.android.bibleverses.livewallpaperfree.spanish.twitter.TwitterUtils;

public class Share extends Activity {
       static String PREFNAME = "BIBLEVERSESFREE";
       private SharedPreferences prefs;
    Button shareFacebook = null;
    Button shareEmail = null;
    Button shareTwitter = null;
    String url = "";
    String verseString = "";
    Spinner spr;
    int Version = 2;
    CheckBox disableShareCheck;
    byte[] data = null;
    private final Handler mTwitterHandler = new Handler();
	@Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	        prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // The launching intent must carry extras; data is later forwarded to Facebook or written
	    // to disk for email, and the verse text feeds both Facebook and the tweet.
	    data = getIntent().getExtras().getByteArray("data");
	    verseString = getIntent().getExtras().getString("verse");
	    url = getString(R.string.appurl);

	      SharedPreferences pf = getSharedPreferences(PREFNAME,MODE_PRIVATE);
	      Version = pf.getInt("Version", 2);
	      pf.getInt("firstrun1", 0);

	      setContentView(R.layout.share);
	       disableShareCheck = (CheckBox) findViewById(R.id.checkBox3);
	       // The flag is stored inverted: "0" means sharing is disabled, so the box is checked;
	       // the default "1" leaves it unchecked when nothing was saved.
	       if("0".equals(pf.getString("disable_share","1")))
        		{
	    	           disableShareCheck.setChecked(true);
        		}
	       else
	       {
	    	   disableShareCheck.setChecked(false);
	       }

	       spr = (Spinner) findViewById(R.id.spinner1);
		   array_spinner=new String[30];
	       // Entries are the labels "1" to "30", so a stored position p shows the label p+1.
	       for(int x=0;x<30;x++)
	       {
	    	   array_spinner[x] = String.valueOf(x+1);
	       }
		   ArrayAdapter adapter = new ArrayAdapter(this,
		   android.R.layout.simple_spinner_item, array_spinner);
		   spr.setAdapter(adapter);
		  spr.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			    @Override
			    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
			        SharedPreferences pf = getSharedPreferences(PREFNAME,MODE_PRIVATE);
		  		SharedPreferences.Editor editor = pf.edit();
			    	// The zero-based position is stored, not the label; picking "15" stores 14.
			    	editor.putInt("sharetimeout", position);
			    	editor.commit();

			    }

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
			        SharedPreferences pf = getSharedPreferences(PREFNAME,MODE_PRIVATE);
		  		SharedPreferences.Editor editor = pf.edit();
			    	// Falls back to 14, the same default used when restoring the spinner below.
			    	editor.putInt("sharetimeout", 14);
			    	editor.commit();

				}
			});
		   // With the default 14 the spinner opens on label "15".
		   int spinnerPos = pf.getInt("sharetimeout", 14);
	       spr.setSelection(spinnerPos);
	       shareFacebook=(Button) findViewById (R.id.Button01);
	       shareFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
		           // The same extras are forwarded unchanged; NEW_TASK is added because the
		           // activity is started from the application context rather than this activity.
		           Intent dialogIntent = new Intent(getBaseContext(), FacebookLaunch.class);
		           dialogIntent.putExtra("data",data);
		           dialogIntent.putExtra("verse",verseString);
		           dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		           getApplication().startActivity(dialogIntent);	
			}
	        });

	       shareEmail=(Button) findViewById (R.id.Button03);
	       shareEmail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					// The image must reach disk before the chooser opens, since the attachment is
					// a file reference; on a failed write the share stops with a toast.
					String filePath=SaveByteArray();
					if (filePath == null) {
						Toast.makeText(getApplicationContext(), "Image not saved !", Toast.LENGTH_LONG).show();
						return;
					}
					intent.putExtra(Intent.EXTRA_SUBJECT, "Versos Biblicos Wallpaper");
					intent.setType("image/jpeg");
					// The attachment points at the path returned by SaveByteArray, so every email
					// shares the one overwritten file.
					intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+filePath));
					startActivity(Intent.createChooser(intent, "Send email..."));
				}
		        });
	       
	       shareTwitter=(Button) findViewById (R.id.Button02);
	       shareTwitter.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View view) {
					// Twitter credentials live in the default preferences held by prefs, separate
					// from the PREFNAME store used for the share settings.
					if (TwitterUtils.isAuthenticated(prefs)) {
						sendTweet();
			        } else {
			        	Intent i = new Intent(getApplicationContext(), PrepareRequestTokenActivity.class);
			        	// When not yet authenticated, the same trimmed message is handed to the
			        	// token activity instead of being sent here.
			        	i.putExtra("tweet_msg", getTweetMsg());
			        	startActivity(i);
			        }
				}
		   });
	       
 		        disableShareCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  
 		            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)  
 		            {  
 		                // Writes the inverted flag read back at startup: checked stores "0",
 		                // unchecked stores "1".
 		                if(isChecked)
 		                {
 			  	      SharedPreferences pf = getSharedPreferences(PREFNAME,MODE_PRIVATE);
 			  		SharedPreferences.Editor editor = pf.edit();
 			  		editor.putString("disable_share","0");
 			  		editor.commit();
 		                }
 		                else
 		                {
 			  	      SharedPreferences pf = getSharedPreferences(PREFNAME,MODE_PRIVATE);
 			  		SharedPreferences.Editor editor = pf.edit();
 			  		editor.putString("disable_share","1");
 			  		editor.commit();
 		                }
 		                }  
 		            });  


      
	        ImageView iv = (ImageView) findViewById(R.id.ImageView01); 
	        iv.setImageDrawable(getBaseContext().getResources().getDrawable(R.drawable.p3));
	        iv.setScaleType(ImageView.ScaleType.FIT_XY);
	        // With the integer setAlpha on a 0 to 255 scale, 100 draws the background at about 39
	        // percent opacity.
	        iv.setAlpha(100);	        
		      TextView textEmail = (TextView)findViewById(R.id.aboutemail);
			      SpannableString content = new SpannableString("Need an app for your organization or business? Contact Lumen Studio.");
			      content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		          textEmail.setText(content);
		          textEmail.setOnClickListener(new View.OnClickListener() { 
					 @Override
					 public void onClick(View arg0) {
							  // Opens a mail chooser with only the recipient filled in; no subject
							  // or body is set.
							  Intent intent = new Intent(Intent.ACTION_SEND); 
							  intent.setType("text/html"); 
							  intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@lumenstudio.example" });
							  startActivity(Intent.createChooser(intent, "Send email...")); 
					 }

			});
		          
}
	   private String getTweetMsg() {
	        // Text over 140 characters becomes its first 136 plus "...", 139 characters in all; a
	        // 200-character verse yields 139, while one of exactly 140 is kept whole.
	        return verseString.length() > 140 ? verseString.subSequence(0, 136) + "..." : verseString;
	    }
		    
	    
		  /**
		   * Sends the current verse as a tweet on a background thread.
		   * Assumes that the user has already authenticated.
		   */
		  public void sendTweet() {
		      // The network call runs off the main thread; the user is told whether it was sent.
		      Thread t = new Thread() {
		          // The send runs off the main thread; any exception, not just network errors, is
		          // turned into the failure toast.
		          public void run() {
		              try {
		                  // Send the tweet
		                  TwitterUtils.sendTweet(prefs, getTweetMsg());

		                  // Report success to user via toast
		                  mTwitterHandler.post(mUpdateTwitterNotification);
		              } catch (Exception ex) {
		                  ex.printStackTrace();
		                  // Toasts are not shown from this worker thread; both outcomes are posted
		                  // to mTwitterHandler, which was created with the activity.
		                  mTwitterHandler.post(mTwitterFailedNotification);
		              }
		          }
		      };
		      t.start();
		  }
		  /**
		   * Runs on the Handler's thread, the one that built the activity, so the toast can be
		   * shown safely.
		   */
		  final Runnable mUpdateTwitterNotification = new Runnable() {
		      public void run() {
		    	      Toast.makeText(getApplicationContext(), "Tweet sent !", Toast.LENGTH_LONG).show();
		      }
		  };
		  final Runnable mTwitterFailedNotification = new Runnable() {
		      public void run() {
		    	      Toast.makeText(getApplicationContext(), "Tweet not sent !", Toast.LENGTH_LONG).show();
		      }
		  };

		    /**
		     * Filled with thirty labels in onCreate before being given to the spinner adapter.
		     */
		    private String[] array_spinner;
		   
		    private String SaveByteArray() {
			        // Always uses the same file name, so each share replaces the previous image;
			        // null is returned when the write throws.
			        File photo = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
			        // Removes the previous image first, so a failed write leaves no stale file
			        // behind.
			        if (photo.exists()) {
			                photo.delete();
			        }
			        // try-with-resources closes the stream whether or not the write succeeds.
			        try (FileOutputStream fos = new FileOutputStream(photo.getPath())) {
			                fos.write(data);
			        } catch (IOException e) {
			                e.printStackTrace();
			                return null;
			        }
			        // The returned path is what the email handler wraps in a file URI.
			        return photo.getPath();
			}
	  
}
