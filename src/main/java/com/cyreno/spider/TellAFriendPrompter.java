/*
 * Decides when to invite the user to recommend the app, and shows that invitation. The launch
 * count, significant-event count and first-launch time are held in fields and also in the
 * "tellafriendprompter" preferences file. The constructor loads them, appLaunched and
 * newSignificantEvent bump and persist them, and newSignificantEvent opens the dialog once every
 * threshold is met. The dialog's buttons either set the persistent "dontshowagain" flag (tell or
 * decline) or restart the wait through resetCounters. Once that flag is set, the counting methods
 * and the dialog return early.
 */
package com.cyreno.spider;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyreno.sfl.common.Shared;

public class TellAFriendPrompter
{	
	private Context		con;

	/**
	 * These are thresholds, and all three must be reached before newSignificantEvent prompts.
	 */
	private int			daysUntilPrompt;
	private int			launchesUntilPrompt;
	private int			sigEventsUntilPrompt;

	/**
	 * Holds the millis of the first launch or of the last "remind me later"; a stored 0 means no
	 * time has been saved yet.
	 */
	private long		firstLaunch;
	private int			launchCount;
	private int			sigEvents;

	public TellAFriendPrompter(Context c, int daysPrompt, int launchPrompt, int sigEventPrompt) {
		con = c;
		daysUntilPrompt = daysPrompt;
		launchesUntilPrompt = launchPrompt;
		sigEventsUntilPrompt = sigEventPrompt;
		
		// Mode 0 is the private mode, so these counters live in a file only this app reads.
		SharedPreferences prefs = con.getSharedPreferences("tellafriendprompter", 0);
		SharedPreferences.Editor editor = prefs.edit();
		
		firstLaunch = prefs.getLong("firstLaunch", 0);
		
		if (firstLaunch == 0) {
			// This must be the first launch for the user!
			firstLaunch = System.currentTimeMillis();
			editor.putLong("firstLaunch", firstLaunch);
			editor.commit();
		}
		
		launchCount = prefs.getInt("launchCount", 0);
		sigEvents = prefs.getInt("sigEvents", 0);
	}
	
	public void appLaunched() {
		SharedPreferences prefs = con.getSharedPreferences("tellafriendprompter", 0);
		
		if (prefs.getBoolean("dontshowagain", false)) { return ; }
		
		SharedPreferences.Editor editor = prefs.edit();
		
		// Each call adds one and commits at once, so the count survives the process; nothing here
		// compares it with its threshold.
		launchCount++;
		editor.putInt("launchCount", launchCount);
		editor.commit();
	}
	
	public void newSignificantEvent() {
		SharedPreferences prefs = con.getSharedPreferences("tellafriendprompter", 0);
		
		if (prefs.getBoolean("dontshowagain", false)) { return ; }
		
		SharedPreferences.Editor editor = prefs.edit();
		
		sigEvents++;
		editor.putInt("sigEvents", sigEvents);
		editor.commit();
		
		// All three conditions must hold. Example: with thresholds of 3 days, 5 launches and 2
		// events, the second event prompts only if at least 5 launches were counted and now is at
		// least firstLaunch plus 259,200,000 ms.
		if (sigEvents >= sigEventsUntilPrompt && launchCount >= launchesUntilPrompt) {
			// The 24L makes the product long, so a large day count cannot overflow int arithmetic.
			if (System.currentTimeMillis() >= firstLaunch + (daysUntilPrompt * 24L * 60 * 60 * 1000)) {
				showRateDialog();
			}
		}
	}
	
	/**
	 * Starts the whole wait over: both counts go to 0 and the start time moves to now, so every
	 * threshold must be reached again.
	 */
	private void resetCounters() {
		SharedPreferences prefs = con.getSharedPreferences("tellafriendprompter", 0);
		SharedPreferences.Editor editor = prefs.edit();
		
		sigEvents=0;
		launchCount=0;
		
		editor.putInt("sigEvents", sigEvents);
		editor.putInt("launchCount", launchCount);
		firstLaunch = System.currentTimeMillis();
		editor.putLong("firstLaunch", firstLaunch);
		editor.commit();		
	}
	
	/**
	 * Being public, this can be called directly, bypassing the thresholds; it still honors the
	 * disabled flag.
	 */
	public void showRateDialog() 
	{
		// Don't show this if it is disabled
		if (con.getSharedPreferences("tellafriendprompter", 0).getBoolean("dontshowagain", false)) { 
			return ; 
		}

		final Dialog dialog = new Dialog(con);
		String title = con.getString(R.string.tellFriend);
		
		dialog.setTitle(title);
		
		LinearLayout ll = new LinearLayout(con);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		TextView tv = new TextView(con);
		tv.setText(con.getString(R.string.pleasetellafriend, 
				con.getString(R.string.app_name)));

		DisplayMetrics dm = con.getResources().getDisplayMetrics();
		
		// limit the text width to 2.5 inches on larger screens
		float inches = ((float)Math.max(dm.widthPixels, dm.heightPixels) / (dm.densityDpi));
		// Example: 1920 px at 480 dpi measures 4.0 inches, so the text is capped at 2.5 × 480 =
		// 1200 px; 800 px at 320 dpi measures exactly 2.5 and stays unbounded.
		if ( inches > 2.5f )
			tv.setWidth( (int)(2.5f * dm.densityDpi) );
		
		tv.setPadding(4, 0, 4, 10);
		ll.addView(tv);			
		
		Button b1 = new Button(con);
		b1.setText(title);
		b1.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				if ( Spider.playServices != null )
					Spider.playServices.unlockAchievement(R.string.achievement_shout_it_out);
				
				String subjectText = con.getString(R.string.friendEmailSubject);
				String sendMail = con.getString(R.string.tellFriend);
			
				/**
				*		Compose an email using any available email client
				*/
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

				String bodyText;
				
				// Store 1 puts a fixed link in the body, and every other store uses the webAddress
				// resource; both add a space after the link.
				if (Spider.STORE == 1) {
					bodyText = con.getString(R.string.friendEmailBody, 
							con.getString(R.string.app_name), "http://games.example/amazonApps/spider.php ");
				}
				else {
					bodyText = con.getString(R.string.friendEmailBody, 
							con.getString(R.string.app_name), 
							con.getString(R.string.webAddress) + " ");
				}
				
				
				emailIntent.setType("text/plain");
				// An empty recipient list leaves the address for the user to fill in the chosen
				// app.
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectText);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, bodyText);
				
				// Setting dontshowagain before launching the chooser means telling a friend stops
				// all further prompting, just as declining does.
				SharedPreferences prefs = con.getSharedPreferences("tellafriendprompter", 0);
				if (prefs.getBoolean("dontshowagain", false)) { return ; }
				
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				
				Spider.tafp++;
				Spider.setProcessKillTempTimeoutFactor( 3 );
				
				// The chooser lets the user pick any app that handles a text/plain send, not only
				// an email client.
				con.startActivity(Intent.createChooser(emailIntent, sendMail));				
								
				dialog.dismiss();
			}
		});
		ll.addView(b1);				
		
		Button b2 = new Button(con);
		b2.setText(con.getString(R.string.remindmelater));
		b2.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Remind later keeps the prompt enabled and only restarts the counters and the
				// clock.
				resetCounters();
				dialog.dismiss();
			}
		});
		ll.addView(b2);
		
		Button b3 = new Button(con);
		b3.setText(con.getString(R.string.nothanks));
		b3.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Declining writes the same permanent flag as telling, but sends nothing.
				SharedPreferences prefs = con.getSharedPreferences("tellafriendprompter", 0);
				if (prefs.getBoolean("dontshowagain", false)) 
					return ; 
				
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				
				dialog.dismiss();
			}
		});
		ll.addView(b3);
		
		dialog.setContentView(ll);

		Shared.showDialog(dialog);
	}
}
