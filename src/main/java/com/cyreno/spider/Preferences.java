/*
 * Runs the Spider game's settings screen on top of PreferenceActivity. onCreate inflates the
 * preference layout and attaches a listener to each entry. Most listeners write the new value into
 * the private "MWSpider" SharedPreferences file and then call Spider.newSettings() so the running
 * game picks it up. The screen also sends support requests (Helpshift FAQ or an email carrying a
 * key=value dump of device and game state), shares the app, opens web pages, and sends gallery
 * images through CropActivity for a custom background or card back. Static fields let other code
 * queue work for this screen: an auto-scroll or auto-click consumed at the end of onCreate, or a
 * list to reopen or a crop-failure dialog consumed in onResume.
 */
package com.cyreno.spider;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.helpshift.support.ApiConfig;
import com.helpshift.support.Metadata;
import com.helpshift.support.Support;
import com.cyreno.sfl.common.DeviceLanguage;
import com.cyreno.sfl.common.MWImage;
import com.cyreno.sfl.common.SFLApp;
import com.cyreno.sfl.common.SFLBannerAdManager;
import com.cyreno.sfl.common.Shared;
import com.cyreno.sfl.dailychallenge.DailyCalendar;
import com.cyreno.sfl.tools.CropActivity;
import com.treasuredata.android.TreasureData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A single PreferenceActivity screen. Its state lives partly in the SharedPreferences file, partly
 * in Spider's static fields and partly in the statics below, which can be set before the activity
 * exists.
 */
public class Preferences extends PreferenceActivity
{
	// Preference name strings
	public static final String CONGRATS = "Congrats";
	public static final String SOUNDS = "Sounds";
	public static final String ANIMATIONS_AND_SOUNDS = "AnimationsAndSounds";
	public static final String TAPMOVE = "TapMove";
	public static final String HIGHLIGHT_MOVABLE_CARDS = "HighlightMovableCards";
	public static final String TIMEMOVES = "TimeMoves";
	public static final String RIGHTHAND = "RightHand";
	public static final String FULLSCREEN = "Fullscreen";
	public static final String LANDSCAPE_OFFSET = "LandscapeOffset";
	public static final String AUTOHINTS = "AutoHints";
	/**
	 * SCORE is stored as an int (1 or 0), while the other checkbox keys here are stored as
	 * booleans.
	 */
	public static final String SCORE = "Score";
	/**
	 * BACKGROUND, CARDBACKS and ORIENTATION store zero-based indexes derived from one-based list
	 * values. NUMSUITS stores the suit count itself.
	 */
	public static final String BACKGROUND = "Background";
	public static final String CARDBACKS = "CardBacks";
	public static final String ORIENTATION = "Orientation";
	public static final String UNRESUNDO = "UnresUndo";
	public static final String NUMSUITS = "NumSuits";
	
	// constants for picking up an image from the gallery
	public static final int REQ_CODE_PICK_IMAGE_BG = 0;
	/**
	 * Passed to startActivityForResult and matched again in onActivityResult. The pending code is
	 * also kept in waitingOnRequestCode so finish can close the picker.
	 */
	public static final int REQ_CODE_PICK_IMAGE_CB = 1;
	public static final String TEMP_PHOTO_FILE_CB = "/customCB.png";
	
	boolean needCommit = false;
	/**
	 * Holds the last ListPreference whose change listener ran; each list listener overwrites it.
	 */
	ListPreference list;
	/**
	 * Captured once in onCreate: true when the display is narrower than it is tall, so a square
	 * display counts as landscape.
	 */
	private boolean isPortrait;
	/**
	 * Scratch strings filled from resources just before an email intent is built.
	 */
	private String subjectText, sendMail, supportEmails, problemText;
	/**
	 * Cached copies of stored indexes. Each list listener re-reads its index from settings before
	 * comparing, so a stale cache is never used for the comparison.
	 */
	private int backgroundIndex, cardBackIndex, orientationIndex, numSuitsIndex;		
	
	/**
	 * Points at the live activity from onCreate until onDestroy, and is null otherwise.
	 */
	public static Preferences instance = null;	
	/**
	 * Set outside this screen. onResume shows the crop-failed dialog when it is true, and
	 * displayCropFailedDialog clears it.
	 */
	public static boolean showCropFailedMessage = false;
	
	// used to determine what list to expand, if any, when the Preferences screen is opened
	public static boolean openBackgroundList = false;
	/**
	 * Both flags are consumed by onResume, which clears the flag and clicks the matching list
	 * open. A pending crop-failure message takes precedence over both, and the background list
	 * over the card-back list.
	 */
	public static boolean openCardBackList = false;
	
	// used to track which preference, if any, the Settings menu should automatically scroll to when opened
	private static String preferenceToAutoScrollTo = null;
	/**
	 * Static so a caller can set them before the activity is created. onCreate consumes them once
	 * and resets both to null.
	 */
	private static String preferenceToAutoClick = null;
	/**
	 * Request code of a gallery picker started by getImage that has not returned yet; null when
	 * none is pending.
	 */
	private Integer waitingOnRequestCode = null;

	/**
	 * Banner unit id handed to SFLBannerAdManager.addBannerAd in onCreate.
	 */
	private static final String ADMOB_BANNER_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	
	/**
	 * Builds the house-ad list for the banner manager. Each entry pairs an image base name and its
	 * three sizes with a target package and a click-link template holding one %s placeholder. Two
	 * entries are always added. When Spider.STORE is not 1, two more with links follow, giving
	 * four; otherwise one more with a null link follows, giving three.
	 */
	private List<SFLBannerAdManager.InternalBannerAdInfo> getInternalBannerAdInfoList() {
		List< SFLBannerAdManager.InternalBannerAdInfo> bannerList = new ArrayList<SFLBannerAdManager.InternalBannerAdInfo>();

		bannerList.add(new SFLBannerAdManager.InternalBannerAdInfo(new MWImage("ad_banner_solitaire_",320, 640, 1280),"com.cyreno.solitaire",
				"https://control.kochava.com/v1/cpi/click?campaign_id=SOLITAIRE_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"));
		bannerList.add(new SFLBannerAdManager.InternalBannerAdInfo(new MWImage("ad_banner_freecell_",320, 640, 1280),"com.cyreno.freecell",
				"https://control.kochava.com/v1/cpi/click?campaign_id=FREECELL_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"));

		if (Spider.STORE != 1) {
			bannerList.add(new SFLBannerAdManager.InternalBannerAdInfo(new MWImage("ad_banner_jigsaw_",320, 640, 1280),"com.criticalhitsoftware.jigsawpuzzle",
					"https://control.kochava.com/v1/cpi/click?campaign_id=JIGSAW_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"));
			bannerList.add(new SFLBannerAdManager.InternalBannerAdInfo(new MWImage("ad_banner_tripeaks_",320, 640, 1280),"com.cyreno.TriPeaksFree",
					"https://control.kochava.com/v1/cpi/click?campaign_id=TRIPEAKS_CAMPAIGN_ID&network_id=69&device_id=%s&site_id=none-provided&append_app_conv_trk_params=1"));
		} else {
			// Amazon builds get only the package name, no click link
			bannerList.add(new SFLBannerAdManager.InternalBannerAdInfo(new MWImage("ad_banner_jigsaw_",320, 640, 1280),"com.criticalhitsoftware.jigsawpuzzle.underground",null));
		}
		return bannerList;
	}
	
	/**
	 * The order matters. The no-title feature is requested before super.onCreate. Preferences are
	 * inflated before setContentView installs the toolbar layout that hosts the list, the banner
	 * and the Done/Reset buttons. Listeners are attached next, and any queued auto-scroll is
	 * consumed last.
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.requestWindowFeature( Window.FEATURE_NO_TITLE );		

		// Keep the layout stable when the system bars change visibility.
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		}
		
		super.onCreate( savedInstanceState );
		
        setTheme(R.style.ThemeSettings);
        
        instance = this;
        
        // load all preferences from the preferences resource
        DisplayMetrics display = Shared.getDisplayMetrics();
        // Example: 1080x1920 gives portrait, while 1920x1080 or 1200x1200 does not.
        isPortrait = display.widthPixels < display.heightPixels;
		addPreferencesFromResource( R.layout.preferences );
		setContentView( R.layout.toolbar );
		
		// Installs the app listener only when none is registered, so reopening settings never
		// replaces a listener set elsewhere.
		if (SFLApp.getListener() == null) {
			SFLApp.setListener(new SFLAppListener());
		}

		LinearLayout r = (LinearLayout) findViewById(R.id.toolbarLayout);

		SFLBannerAdManager.instance().addBannerAd( this, r , ADMOB_BANNER_UNIT_ID, getInternalBannerAdInfoList());
		// The root screen is kept so the gaming entry can be removed from it further down.
		final PreferenceScreen p = (PreferenceScreen) findPreference( "preferenceScreen" );
		
		// A click listener runs after the CheckBoxPreference has toggled itself, so isChecked()
		// already holds the new state that gets stored.
		Preference soundCheck = findPreference( "soundsCheckBox" );
		soundCheck.setOnPreferenceClickListener( new OnPreferenceClickListener() {		
				@Override
				public boolean onPreferenceClick(Preference preference) {
					CheckBoxPreference cb = (CheckBoxPreference) preference;
					SharedPreferences settings = getSharedPreferences( "MWSpider", MODE_PRIVATE );
			    	SharedPreferences.Editor editor = settings.edit();

			    	editor.putBoolean(SOUNDS, cb.isChecked());
			    	needCommit = true;
			    	editor.apply();
			    	
					// The value is already written. A failure inside newSettings is swallowed so
					// it cannot block the settings change.
					try { Spider.newSettings(); } catch(Exception e) { }
					
			        // match sounds setting program read from preferences on start-up
					try {
				        // Uses mwview.sounds as it stands after newSettings ran. The list and both
				        // buttons then play click sounds only when sounds are on.
				        if (Spider.mwview != null) {
				        	ListView preferenceListView = (ListView) findViewById(android.R.id.list);
				        	preferenceListView.setSoundEffectsEnabled(Spider.mwview.sounds);
				        	Button doneButton = (Button) findViewById( R.id.settings_done );
				        	doneButton.setSoundEffectsEnabled(Spider.mwview.sounds);
				        	Button resetButton = (Button) findViewById( R.id.settings_reset );
				        	resetButton.setSoundEffectsEnabled(Spider.mwview.sounds);
				        }
					} catch( Throwable t ) { }
					
					return true;
				}
		});
		
		// The new list value arrives as a string and is parsed to an int. It is written and pushed
		// to the game only when it differs from the stored value, which defaults to 1. Example:
		// stored 1, user picks "2", so 2 is written. Returning true lets the ListPreference keep
		// the value as well.
		Preference animationsAndSounds = findPreference( "animationsAndSoundsPref" );
		animationsAndSounds.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					list =  (ListPreference) preference;
					SharedPreferences settings = getSharedPreferences( "MWSpider", MODE_PRIVATE );
				    SharedPreferences.Editor editor = settings.edit();

				    int oldSetting = settings.getInt( ANIMATIONS_AND_SOUNDS, 1 );
				    int newSetting = Integer.parseInt( (String) newValue );
				    if( oldSetting != newSetting )
				    {
				    	editor.putInt( ANIMATIONS_AND_SOUNDS, newSetting );
				    	editor.apply();
						try { Spider.newSettings(); } catch( Throwable t ) { }
				    }
					
					return true;
				}
		});			
		
		Preference tapCheck = (Preference) findPreference( "tapMoveCheckBox" );
		tapCheck.setOnPreferenceClickListener(new OnPreferenceClickListener() {		
				@Override
				public boolean onPreferenceClick(Preference preference) {
					CheckBoxPreference cb = (CheckBoxPreference) preference;
					SharedPreferences settings = getSharedPreferences( "MWSpider", MODE_PRIVATE );
			       	SharedPreferences.Editor editor = settings.edit();

			    	editor.putBoolean( TAPMOVE, cb.isChecked() );
			    	needCommit = true;
			    	editor.apply();
			    	
					try { Spider.newSettings(); } catch(Exception e) { }
					
					return true;
				}
		} );
		
		// Same pattern as the other checkboxes: store the checked state under its key, then ask
		// the game to reload its settings.
		Preference dimCheck = findPreference( "highlightMovesCheckBox" );
		dimCheck.setOnPreferenceClickListener( new OnPreferenceClickListener() {		
				@Override
				public boolean onPreferenceClick(Preference preference) {
					CheckBoxPreference cb = (CheckBoxPreference) preference;
					SharedPreferences settings = getSharedPreferences( "MWSpider", MODE_PRIVATE );
			    	SharedPreferences.Editor editor = settings.edit();

			    	editor.putBoolean( HIGHLIGHT_MOVABLE_CARDS, cb.isChecked() );
			        needCommit = true;
			        editor.apply();

					try { Spider.newSettings(); } catch(Exception e) { }
					return true;
				}
		});
				
		Preference landscapeOffsetCheck = findPreference( "landscapeOffsetCheckBox" );
		landscapeOffsetCheck.setOnPreferenceClickListener( new OnPreferenceClickListener() {		
				@Override
				public boolean onPreferenceClick(Preference preference) {
					CheckBoxPreference cb = (CheckBoxPreference) preference;
					SharedPreferences settings = getSharedPreferences( "MWSpider", MODE_PRIVATE );
			    	SharedPreferences.Editor editor = settings.edit();

			        editor.putBoolean(LANDSCAPE_OFFSET, cb.isChecked());
			        needCommit = true;
			        editor.apply();

					try { Spider.newSettings(); } catch(Exception e) { }
					return true;
				}
		});			

		// The entry is removed from its category on displays of 120 dpi or less, or when the
		// device language is not English. Its state and listener are still set below either way.
		CheckBoxPreference congratsCheck = (CheckBoxPreference) findPreference( "congratsCheckBox" );
		if( (display.densityDpi <= 120) || (!DeviceLanguage.isEnglish()) )
		{
			congratsCheck.setEnabled( false );
			removePreferenceFromGroup( congratsCheck, "preferenceCategoryPrefs" );
		}
		// The checkbox shows the inverse of Spider.congratsOff.
		if( Spider.congratsOff )
			congratsCheck.setChecked( false );
		else
			congratsCheck.setChecked( true );
		
		congratsCheck.setOnPreferenceClickListener( new OnPreferenceClickListener() {		
				@Override
				public boolean onPreferenceClick(Preference preference) {
					CheckBoxPreference cb = (CheckBoxPreference) preference;						
					SharedPreferences settings = getSharedPreferences( "MWSpider", MODE_PRIVATE );
			    	SharedPreferences.Editor editor = settings.edit();

			    	// Stored inverted: a checked box means congratulations are shown, so CONGRATS
			    	// holds true when they are off. Spider.congratsOff is updated directly rather
			    	// than through newSettings.
			    	editor.putBoolean(CONGRATS, !cb.isChecked());
			        needCommit = true;
			        Spider.congratsOff = !cb.isChecked();
			        editor.apply();
			        return true;
				}
		});
		
		Preference rightHandCheck = (Preference) findPreference( "rightHandCheckBox" );
		rightHandCheck.setOnPreferenceClickListener( new OnPreferenceClickListener() {		
				@Override
				public boolean onPreferenceClick(Preference preference) {
					CheckBoxPreference cb = (CheckBoxPreference) preference;
					SharedPreferences settings = getSharedPreferences( "MWSpider", MODE_PRIVATE );
			    	SharedPreferences.Editor editor = settings.edit();

			        editor.putBoolean(RIGHTHAND, cb.isChecked());
			        needCommit = true;
			        editor.apply();
			        
					try { Spider.newSettings(); } catch(Exception e) { }
			        return true;
				}
		});

		// Takes effect at once through appInstance.setFullscreen instead of newSettings. If that
		// call throws, only the stored value changes.
		Preference fullscreenCheck = (Preference) findPreference( "fullscreenCheckBox" );
		fullscreenCheck.setOnPreferenceClickListener( new OnPreferenceClickListener() {		
				@Override
				public boolean onPreferenceClick(Preference preference) {
					CheckBoxPreference cb = (CheckBoxPreference) preference;
					SharedPreferences settings = getSharedPreferences( "MWSpider", MODE_PRIVATE );
			    	Editor editor = settings.edit();

			        editor.putBoolean(FULLSCREEN, cb.isChecked());
			        editor.apply();

			        try	{ Spider.appInstance.setFullscreen(cb.isChecked()); } catch(Throwable t) { }
			        
			        return true;
				}
		});									
		
		// The initial state comes from Spider.settings when it exists; otherwise the layout's
		// default stands. The key is a literal, not one of the constants above.
		CheckBoxPreference unresDealCheck = (CheckBoxPreference) findPreference( "unresDealCheckBox" );
		if( Spider.settings != null )
			unresDealCheck.setChecked( Spider.settings.getBoolean( "UnresDeal", false ) );
		unresDealCheck.setOnPreferenceClickListener( new OnPreferenceClickListener() {		
			@Override
			public boolean onPreferenceClick( Preference preference ) {
				CheckBoxPreference cb = (CheckBoxPreference) preference;
				SharedPreferences settings = getSharedPreferences( "MWSpider", MODE_PRIVATE );
		    	SharedPreferences.Editor editor = settings.edit();
		    	
		    	editor.putBoolean( "UnresDeal", cb.isChecked() );
		        needCommit = true;
		        editor.apply();
		        
				try { Spider.newSettings(); } catch(Exception e) { }
		        return true;
			}
		});
		
		Preference unresUndoCheck = (Preference) findPreference( "unresUndoCheckBox" );
		unresUndoCheck.setOnPreferenceClickListener( new OnPreferenceClickListener() {		
				@Override
				public boolean onPreferenceClick( Preference preference ) {
					CheckBoxPreference cb = (CheckBoxPreference) preference;
					SharedPreferences settings = getSharedPreferences( "MWSpider", MODE_PRIVATE );
			    	SharedPreferences.Editor editor = settings.edit();

			        editor.putBoolean(UNRESUNDO, cb.isChecked());
			        needCommit = true;
			        editor.apply();
			        
			        try { Spider.newSettings(); } catch(Exception e) { }				        
			        return true;
				}
		});
		
		Preference scoreCheck = findPreference( "scoreCheckBox" );
		scoreCheck.setOnPreferenceClickListener(new OnPreferenceClickListener() {		
				@Override
				public boolean onPreferenceClick( Preference preference ) {
					CheckBoxPreference cb = (CheckBoxPreference) preference;
					SharedPreferences settings = getSharedPreferences( "MWSpider", MODE_PRIVATE );
			    	SharedPreferences.Editor editor = settings.edit();

			        // Checked is written as 1 and unchecked as 0, matching the int type of SCORE.
			        editor.putInt(SCORE, (cb.isChecked() ? 1 : 0));
			        needCommit = true;
			        editor.apply();

					try { Spider.newSettings(); } catch(Exception e) { }
			        return true;
				}
		});		

		Preference timeMovesCheck = findPreference( "timeMovesCheckBox" );
		timeMovesCheck.setOnPreferenceClickListener(new OnPreferenceClickListener() {		
				@Override
				public boolean onPreferenceClick( Preference preference ) {
					CheckBoxPreference cb = (CheckBoxPreference) preference;
					SharedPreferences settings = getSharedPreferences( "MWSpider", MODE_PRIVATE );
			    	SharedPreferences.Editor editor = settings.edit();

			        editor.putBoolean(TIMEMOVES, cb.isChecked());
			        needCommit = true;
			        editor.apply();

					try { Spider.newSettings(); } catch(Exception e) { }
			        return true;
				}
		});
		
		Preference autoHintsCheck = findPreference( "autoHintsCheckBox" );
        autoHintsCheck.setOnPreferenceClickListener(new OnPreferenceClickListener() {               
                @Override
                public boolean onPreferenceClick(Preference preference) {
                        CheckBoxPreference cb = (CheckBoxPreference) preference;
                        SharedPreferences settings = getSharedPreferences( "MWSpider", MODE_PRIVATE );
                        SharedPreferences.Editor editor = settings.edit();

                        editor.putBoolean(AUTOHINTS, cb.isChecked());
                        editor.apply();

            			try { Spider.newSettings(); } catch(Throwable t) { }
                        return true;
                }
        });  
		
		// Works in two modes. With Helpshift enabled, a tap opens the FAQ and a long press sends
		// email. Otherwise the entry is relabelled as email support and a tap sends email.
		PreferenceWithIcon support = (PreferenceWithIcon) findPreference( "supportPref" );

		if(Spider.helpshiftEnabled) {
			support.setOnPreferenceClickListener( new OnPreferenceClickListener() {		
				@Override
				public boolean onPreferenceClick(Preference preference ) {

					ApiConfig.Builder configBuilder = new ApiConfig.Builder();
					// Don't require an email address
					configBuilder.setRequireEmail(false);

					// Submit metadata
					Metadata metadata = new Metadata(getSupportInfoMap(true), getHelpshiftTags());
					configBuilder.setCustomMetadata(metadata);
					Support.showFAQs(Preferences.this, configBuilder.build());

					Spider.logEvent( "Support_Click", true );

					return true;
				}
			});
			// The long press reaches this Runnable only through the list's item long-click handler
			// set near the end of onCreate. That handler forwards to adapter items that implement
			// OnLongClickListener.
			support.setLongPressAction(new Runnable() {
				@Override
				public void run() {
					sendSupportEmail();
				}
			});

			// When support replies are waiting, the screen queues a scroll to the support entry.
			// onCreate consumes the request at its end.
			if(Spider.getCustomerSupportRepliesCount() > 0 ) {
				setAutoScrollToPreference("supportPref");
			}
		} else {
			support.setTitle(R.string.supportEmail);
			support.setSummary(R.string.supportEmailAddress);
			support.setOnPreferenceClickListener( new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference ) {
					Spider.logEvent( "Support_Click", true );
					sendSupportEmail();
					return true;
				}
			});
		}

		Preference friendEmail = (Preference) findPreference( "tellFriendPref" );
		friendEmail.setOnPreferenceClickListener( new OnPreferenceClickListener() {		
				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (Spider.playServices != null) {
						Spider.playServices.unlockAchievement(R.string.achievement_shout_it_out);
					}

					subjectText = getString(R.string.friendEmailSubject);
					sendMail = getString(R.string.tellFriend);
					String bodyText;
					// Both branches pass the app name and a link that ends with a space as the
					// format arguments of friendEmailBody.
					if (Spider.STORE == 1) {
						bodyText = getString(R.string.friendEmailBody,
								getString(R.string.app_name),
								"http://games.example/amazonApps/spider.php ");
					} else {
						bodyText = getString(R.string.friendEmailBody,
								getString(R.string.app_name),
								getString(R.string.webAddress) + " ");
					}
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
					emailIntent.setType("text/plain"); 
					// An empty recipient array leaves choosing the recipients to the user in the
					// mail app.
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[0]);
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectText); 
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, bodyText); 
					
					// Called before the email chooser and before the gallery picker in this class.
					// Here it runs even if the chooser then fails to start.
					Spider.setProcessKillTempTimeoutFactor(3);
					// The counter is incremented on every tap, whether or not the chooser opens.
					Spider.tafs++;
					try { startActivity(Intent.createChooser(emailIntent, sendMail));} catch(Throwable t) { }
					
			        return true;
				}
		});

		// Hidden when Spider.cardFacePortrait is below 43. Otherwise its value is restored from
		// Spider.settings, defaulting to STD_BOLD. The change listener is attached in both cases.
		ImageListPreference cfList = (ImageListPreference) findPreference( "cfPref" );
		if(Spider.cardFacePortrait < 43) {
			cfList.setEnabled(false);
			removePreferenceFromGroup( cfList, "preferenceCategoryVisual" );				
		} else if (Spider.settings != null) {
			cfList.setValue(Spider.settings.getString("cfValue", "STD_BOLD"));
		}
		
		cfList.setOnPreferenceChangeListener( new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange( Preference preference, Object newValue ) {
				list = (ListPreference) preference;
					
				String newCF = (String) newValue;

				// Check to see if old CF and new CF are the same.
				String cf = Spider.settings.getString("cfValue", "STD_BOLD");
				if (cf != newCF) {
			     	SharedPreferences.Editor editor = Spider.settings.edit();
			    	editor.putString("cfValue", newCF);
			        editor.apply();
			        
					// The face is switched first, then every card recomputes its size with the
					// view's image manager. The loop re-checks mwview on each pass, and a failing
					// card is skipped so the rest still refresh.
					Spider.chooseCardFace(newCF);
					
					// Reset card size in each card image.
					for (int i=0; Spider.mwview != null && i<Spider.mwview.cards.length; i++) {
						try { Spider.mwview.cards[i].refreshCardSize(Spider.mwview.imageManager); } catch( Throwable t ) { }
					}
					try { Spider.newSettings(); } catch(Throwable t) { }
				}

				return true;
			}
		} );
		
        Preference statsView = (Preference) findPreference( "statsScreen" );
        statsView.setOnPreferenceClickListener( new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick( Preference preference ) {
                        Intent statsActivity = new Intent( getBaseContext(), Statistics.class );
                        startActivity(statsActivity);
                        return true;
                }
		} );
				
        // Records ShowGaming in Spider.settings and closes settings, leaving that flag for other
        // code to act on.
        Preference gamingView = (Preference) findPreference("gamingScreen");
        gamingView.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try
                {
                	Spider.settings.edit().putBoolean("ShowGaming", true).apply();
                }
                catch ( Throwable t ) { }
                finish();
                return true;
            }
        });
        
        // The gaming entry stays only when play services exists and is available, directly or
        // after an update. Otherwise it is removed from the root screen.
        if ((Spider.playServices != null) && ((Spider.playServices.isAvailable()) || (Spider.playServices.isAvailableWithUpdate()))) {
    		try {
        		Drawable d = Shared.getDrawableFromID(SFLApp.getContext(), R.drawable.gamingtool100);
        		if (!Spider.playServices.isConnected()) {
	    			ColorMatrix cm = new ColorMatrix();
	                cm.setSaturation(0);
	                d.setColorFilter( new ColorMatrixColorFilter(cm));
        		}
        		((PreferenceWithIcon)gamingView).setIconBitmap(Shared.getBitmapFromID(R.drawable.gamingtool100, 0, 0));
            	d.clearColorFilter();
            }  catch (Throwable t) { };
        } else {
        	p.removePreference( gamingView );	
        }

		// Value "4" opens the gallery and returns false, so the list keeps its old selection while
		// the image is picked and cropped. Other values are one-based: "3" becomes index 2, and
		// Math.max turns "0" into 0. A write and reload happen only when the index changed.
		Preference bgList = (Preference) findPreference( "bgPref" );
		bgList.setOnPreferenceChangeListener( new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean retCode = true;
					list = (ListPreference) preference;
					SharedPreferences settings = getSharedPreferences( "MWSpider", MODE_PRIVATE );
					SharedPreferences.Editor editor = settings.edit();
					backgroundIndex = settings.getInt( BACKGROUND, 0 );
					int tempBackgroundIndex = backgroundIndex;
					
					String newCBG = newValue.toString();
					if (newCBG.equals("4")) { // Custom BG
						getImage(REQ_CODE_PICK_IMAGE_BG);
						retCode = false;
					} else {
						int newIndex = Integer.parseInt( newCBG );
						newIndex--;
						newIndex = Math.max( 0, newIndex );
						if( newIndex != backgroundIndex )
						{	
							backgroundIndex = newIndex;
							editor.putInt( BACKGROUND, backgroundIndex );
							needCommit = true;
							editor.apply();
						
							try { Spider.newSettings(); } catch(Exception e) { }
						}
					}
					return retCode;
				}
		} );
		
		// An unparsable value leaves newIndex at 0, which maps to index -1. Values from 1 to 998
		// map to value minus one, for example "5" becomes 4. Values above 999 keep the stored
		// index, so nothing is written. The value 999 opens the gallery and returns false so the
		// selection stays.
		Preference cbList = (Preference) findPreference( "cbPref" );
		cbList.setOnPreferenceChangeListener( new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					list = (ListPreference) preference;
					SharedPreferences settings = getSharedPreferences( "MWSpider", MODE_PRIVATE );
					SharedPreferences.Editor editor = settings.edit();
					cardBackIndex = settings.getInt( CARDBACKS, 0 );
					int tempCardBackIndex = cardBackIndex;
					int newIndex = 0;
					try {
						newIndex = Integer.parseInt(newValue.toString());
					} catch (Throwable t) { }
					if (newIndex < 999) {
						tempCardBackIndex = newIndex - 1;
					} else if (newIndex == 999) {
						// custom image was chosen, so needs to open gallery and grab one for custom image
						getImage(REQ_CODE_PICK_IMAGE_CB);
						return false;
					}
					
					if( tempCardBackIndex != cardBackIndex )
					{						
						cardBackIndex = tempCardBackIndex;
						editor.putInt( CARDBACKS, cardBackIndex );
						editor.apply();
					
						try { Spider.newSettings(); } catch(Throwable t) {}
					}

					return true;
				}
		} );
		
		// Values "1", "2" and "3" map to indexes 0, 1 and 2. Any other value keeps the stored
		// index, so nothing is written.
		Preference orList = (Preference) findPreference( "orPref" );
		orList.setOnPreferenceChangeListener( new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					list = (ListPreference) preference;
					SharedPreferences settings = getSharedPreferences( "MWSpider", MODE_PRIVATE );
					SharedPreferences.Editor editor = settings.edit();
					orientationIndex = settings.getInt( ORIENTATION, 0 );
					int tempOrientationIndex = orientationIndex;
					
					String newOri = newValue.toString();
					if ( newOri.equals("1") )
						tempOrientationIndex = 0;
					else if( newOri.equals("2") )
						tempOrientationIndex = 1;
					else if( newOri.equals("3") )
						tempOrientationIndex = 2;
					
					if( tempOrientationIndex != orientationIndex )
					{	
						orientationIndex = tempOrientationIndex;
						editor.putInt( ORIENTATION, orientationIndex );
						needCommit = true;
						editor.apply();
					
						try { Spider.newSettings(); } catch(Exception e) { }
					}
					return true;
				}
		} );
		
		// Values "1" to "4" map to the same suit counts. The newsuit toast appears only when the
		// count actually changes, before the new count is stored.
		Preference nsList = (Preference) findPreference( "nsPref" );
		nsList.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					list = (ListPreference) preference;
					SharedPreferences settings = getSharedPreferences( "MWSpider", MODE_PRIVATE );
					SharedPreferences.Editor editor = settings.edit();
					numSuitsIndex = settings.getInt( NUMSUITS, 0 );
					int tempNumSuitsIndex = numSuitsIndex;
					
					String newNS = newValue.toString();
					if ( newNS.equals("1") )
						tempNumSuitsIndex = 1;
					else if( newNS.equals("2") )
						tempNumSuitsIndex = 2;
					else if( newNS.equals("3") )
						tempNumSuitsIndex = 3;
					else if( newNS.equals("4") )
						tempNumSuitsIndex = 4;
					
					if( tempNumSuitsIndex != numSuitsIndex )
					{
						showToast( R.string.newsuit );
						
						numSuitsIndex = tempNumSuitsIndex;
						editor.putInt( NUMSUITS, numSuitsIndex );
						needCommit = true;
						editor.apply();
					
						try { Spider.newSettings(); } catch(Exception e) { }
					}
					return true;
				}
		});
		
		Preference rulesView = (Preference) findPreference( "rulesPref" );
		rulesView.setOnPreferenceClickListener( new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick( Preference preference ) {                
                    Intent rulesActivity = new Intent( getBaseContext(), Rules.class );
                    startActivity( rulesActivity );
                    return true;
				}
		} );
		
		Preference aliasView = findPreference( "aliasPref" );
		aliasView.setOnPreferenceClickListener( new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick( Preference preference ) {
					// This static flag is set before the launch so AliasConfig can tell that it
					// was opened from settings.
					AliasConfig.fromSettings = true;
                    Intent aliasActivity = new Intent( getBaseContext(), AliasConfig.class );
                    startActivity( aliasActivity );
                    return true;
				}
		} );
		
		Preference tipsView = (Preference) findPreference( "tipsPref" );
		tipsView.setOnPreferenceClickListener( new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick( Preference preference ) {
		             Intent tipsActivity = new Intent( getBaseContext(), Tips.class );
		             startActivity( tipsActivity );
		             return true;

				}
		} );

		// Browser launches are wrapped so a device with no handler for the link does not crash the
		// screen.
		Preference webViewFB = (Preference) findPreference( "facebookPref" );
		webViewFB.setOnPreferenceClickListener( new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick( Preference preference ) {

					Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( "https://www.facebook.com/examplegames/?utm_source=Spider-Android&utm_medium=Settings&utm_campaign=FB%20Like%20-%20Spider%20Android%20Settings" ) );
		        	
		        	try { startActivity( browserIntent ); } catch( Throwable t ) { }
		        	
		        	return true;

				}
		} );
		
		Preference webViewTwit = (Preference) findPreference( "twitterPref" );
		webViewTwit.setOnPreferenceClickListener( new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick( Preference preference ) {
					Intent browserIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( "http://mobile.twitter.com/ExampleGames" ) );
		        	try { startActivity( browserIntent ); } catch( Throwable t ) { }
		        	
		        	return true;
				}
		} );

		Preference webViewPriv = (Preference) findPreference( "privacyPref" );
		webViewPriv.setOnPreferenceClickListener( new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick( Preference preference ) {
					// MobilityWeb receives the page address in the "website" extra.
					Intent webActivity = new Intent( getBaseContext(), MobilityWeb.class );
					webActivity.putExtra( "website", "http://www.games.example/androideulaprivacy.php" );
		        	try { startActivity( webActivity ); } catch( Throwable t ) { }
		        	
		        	return true;
				}
		} );
		
        Context context = getApplicationContext();
        Preference webView = findPreference( "copyrightPref" );
        // The summary is the spidervers label, a space, then getAppVersion(), which falls back to
        // "0".
        String sum = (String) context.getString(R.string.spidervers) + " " + this.getAppVersion();
        webView.setSummary( sum );
        
        webView.setOnPreferenceClickListener( new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick( Preference preference ) {
					Intent webActivity = new Intent( getBaseContext(), MobilityWeb.class );
					if( Spider.STORE == 1 )
						webActivity.putExtra( "website", "http://www.games.example/amazonApps/amazonAppStore.php" );
					else
						webActivity.putExtra( "website", "http://www.games.example" );
		        	try { startActivity( webActivity ); } catch( Throwable t ) { }
		        	
		        	return true;
				}
        } );
		
        // The screen closes first, then the game prefs are saved to disk. A null mwview or a save
        // error is swallowed.
        Button doneButton = (Button) findViewById( R.id.settings_done );
        doneButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					
					// write prefs to disk (expensive)
					try { Spider.mwview.saveGamePrefs(); } catch( Throwable t ) { }
				}
       });
       
       // Hide the reset button
       Button resetButton = (Button) findViewById( R.id.settings_reset );
       // INVISIBLE keeps the reset button's space in the layout, unlike GONE.
       resetButton.setVisibility( View.INVISIBLE );
        
        // match sound effects to setting read from preferences on start-up
        try {
            if (Spider.mwview != null) {
            	ListView preferenceListView = (ListView) findViewById(android.R.id.list);
            	preferenceListView.setSoundEffectsEnabled(Spider.mwview.sounds);
	        	doneButton.setSoundEffectsEnabled(Spider.mwview.sounds);
	        	resetButton.setSoundEffectsEnabled(Spider.mwview.sounds);      	
            }
        } catch( Throwable t ) {
        }

		// Long presses on list rows are forwarded to the adapter item when it implements
		// OnLongClickListener. A false result lets the list's default handling continue.
		try 
		{
			ListView listView = getListView();
			listView.setOnItemLongClickListener( new OnItemLongClickListener() {
				public boolean onItemLongClick( AdapterView<?> parent, final View view, int position, long id) {
					
					boolean click = false;
					ListView listView = (ListView) parent;
					ListAdapter listAdapter = listView.getAdapter();
					Object obj =  listAdapter.getItem( position );

		            if( obj != null && obj instanceof OnLongClickListener ) {
		            	OnLongClickListener longClickListener = (OnLongClickListener) obj;
		            	click = longClickListener.onLongClick( view );
		            }
		             
					return click;

				} });
		}
		catch( Throwable t ) {}

		
		// The queued request is consumed once and cleared, so a later onCreate does not repeat it.
		if( (preferenceToAutoScrollTo != null) && (!preferenceToAutoScrollTo.equals("")) ) {
			autoScrollThroughSettings(preferenceToAutoScrollTo, preferenceToAutoClick);
			preferenceToAutoScrollTo = null;
			preferenceToAutoClick = null;
		}
	}

	/**
	 * Queues a scroll with no follow-up click.
	 */
	public static void setAutoScrollToPreference(String preferenceKey) {
		setAutoScrollAndClickPreferences(preferenceKey, null);
	}
	
	/**
	 * Takes effect only if set before the next onCreate, and only once.
	 */
	public static void setAutoScrollAndClickPreferences(String scrollPreferenceKey, String clickPreferenceKey) {
		preferenceToAutoScrollTo = scrollPreferenceKey;
		preferenceToAutoClick = clickPreferenceKey;
	}
	
	/**
	 * Waits 500 ms so the list can lay out, then smooth-scrolls toward the last row while keeping
	 * the destination row in view. When a click key is given, it waits another 500 ms and taps
	 * that row through the root screen's onItemClick.
	 */
	private void autoScrollThroughSettings(final String destinationPreferenceKey, final String clickPreferenceKey) {
		if( (destinationPreferenceKey != null) && (!destinationPreferenceKey.equals("")) ) {
			
			final PreferenceScreen pScreen = (PreferenceScreen) findPreference("preferenceScreen");
			
			final ListView preferenceListView = (ListView) findViewById(android.R.id.list);
			try {
				preferenceListView.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							preferenceListView.smoothScrollToPosition(preferenceListView.getAdapter().getCount() - 1,
									findPreferencePosition(destinationPreferenceKey));
							if( (clickPreferenceKey != null) && (!clickPreferenceKey.equals("")) ) {
								preferenceListView.postDelayed(new Runnable() {
									@Override
									public void run() {
										try {
											pScreen.onItemClick(null, null, findPreferencePosition(clickPreferenceKey), 0);
										} catch(Throwable t) {
										}
									}
								}, 500);
							}													
						} catch (Throwable t) {
						}
					}
				}, 500);
			} catch (Throwable t) {
				Log.e("Preferences", "onCreate() -> Smooth Scroll", t);
			}
		}
	}
	
	/**
	 * Searches the root adapter linearly; that adapter lists categories and preferences in one
	 * flat sequence. It returns -1 when the key is unknown or its preference was removed, because
	 * findPreference then yields null or an item that is not in the adapter.
	 */
	private int findPreferencePosition(String preferenceKey) {
		int index = -1;
		
		PreferenceScreen pScreen = (PreferenceScreen) findPreference("preferenceScreen");
		ListAdapter adapter = pScreen.getRootAdapter();
		Preference preference = findPreference(preferenceKey);
		for(int i = 0; i < adapter.getCount(); i++){
		    if(adapter.getItem(i).equals(preference)){
		    	index = i;
		    	break;
		    }
		}
		
		return index;		
	}
	
	/**
	 * A missing key passes -1 along, and any failure is swallowed.
	 */
	private void clickPreference(String preferenceKey) {
		try {
			clickPreference(findPreferencePosition(preferenceKey));
		} catch (Throwable t) {
		}
	}
	
	/**
	 * onItemClick on the root screen acts like a user tap at that flat position, for example
	 * opening a list's selection dialog.
	 */
	private void clickPreference(int preferencePosition) {
		try {
			PreferenceScreen pScreen = (PreferenceScreen) findPreference("preferenceScreen");
			pScreen.onItemClick(null, null, preferencePosition, 0);
		} catch (Throwable t) {
		}		
	}
	
	/**
	 * The body is the emailProblem prompt followed by the sorted key=value dump from
	 * getSupportInfoString.
	 */
	private void sendSupportEmail() {
		supportEmails = getString(R.string.supportEmailAddress);

		subjectText = getString(R.string.supportSubject);
		sendMail = getString(R.string.sendEmail);
		problemText = getString(R.string.emailProblem);
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
		emailIntent.setType("plain/text"); 
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{supportEmails}); 
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectText); 
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, problemText + getSupportInfoString()); 
		try {
			Spider.setProcessKillTempTimeoutFactor(3);
			startActivity(Intent.createChooser(emailIntent, sendMail));
		} catch (Throwable t) {
		}
	}
	
	/**
	 * Writes a separator and an intro line, then one key=value line per entry of the full,
	 * non-Helpshift map. Keys are sorted so the order is the same from run to run.
	 */
	private String getSupportInfoString() {
		StringBuffer supportInfoString = new StringBuffer();
		
		HashMap<String, Object> supportInfo;
		List<String> keys;
		
		supportInfoString.append("\n--------------------------------------------------------------\n\n");
		supportInfoString.append(getString(R.string.emailSupportYou)+"\n\n");
		
		supportInfo = getSupportInfoMap(false);

		// Sort alphabetically before displaying
		keys = new ArrayList<String>(supportInfo.keySet());
		Collections.sort(keys);
		
		for (int i=0; i < keys.size(); i++) {
			if (supportInfo.containsKey(keys.get(i))) {
				supportInfoString.append(keys.get(i) + "=" + supportInfo.get(keys.get(i)) + "\n");
			}
		}

		return supportInfoString.toString();
	}

	/**
	 * sendingToHelpshift leaves out version name, Android release and model. Entries are grouped
	 * in try blocks: an exception ends only the rest of its own block, so later groups still
	 * appear.
	 */
	private HashMap<String, Object> getSupportInfoMap(boolean sendingToHelpshift) {	
		HashMap<String, Object> supportInfo = new HashMap<String, Object>();
		
		if (!sendingToHelpshift) {	
			try {
				PackageManager manager = this.getPackageManager();
				supportInfo.put("Version Name", manager.getPackageInfo(this.getPackageName(), 0).versionName);
			} catch (Throwable t) {
				// When the package lookup fails, the entry goes under the key versionName with the
				// value unknown, instead of Version Name.
				supportInfo.put("versionName", "unknown");
			}
		}
		
		SharedPreferences settings = getSharedPreferences( "MWSpider", MODE_PRIVATE );
		// The install timestamp defaults to 0 when it was never stored.
		supportInfo.put( "Install Date", settings.getLong( "NewInstallTimestamp", 0));
		
		try {
			if (!sendingToHelpshift) {
				supportInfo.put("Android Version", Build.VERSION.RELEASE);
			}
			supportInfo.put("Android SDK", Build.VERSION.SDK_INT);
			supportInfo.put("IDFA", Spider.getDeviceAdvertisingID());
	
			String countryCode = Shared.getCountryCode(this.getBaseContext());
			supportInfo.put("Country Code", countryCode);
	
			DisplayMetrics metrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			int dpi = metrics.densityDpi;
			int screenWidthInPixels = Spider.calculateWidth();
			int screenHeightInPixels = Spider.calculateHeight();
	
			double density = Spider.calculateDensity();
			
			double inches;
			// The resolution is always reported as the smaller side first, for example 1920x1080
			// becomes "1080 x 1920".
			if( screenWidthInPixels > screenHeightInPixels) {
				int temp = screenWidthInPixels;
				screenWidthInPixels = screenHeightInPixels;
				screenHeightInPixels = temp;
			}	
			inches = Spider.calculateScreenDiagonal();
			supportInfo.put("Screen Resolution", screenWidthInPixels + " x " + screenHeightInPixels);
			supportInfo.put("DPI", dpi);
			// Two decimals in the translation locale, so the decimal separator follows that
			// locale.
			supportInfo.put("Screen Size", String.format(SFLApp.getTranslationLocale(), "%.2f", inches));
			supportInfo.put("Density", String.format(SFLApp.getTranslationLocale(), "%.2f", density));
			
			supportInfo.put("Manufacturer", Build.MANUFACTURER);
			supportInfo.put("Brand", Build.BRAND);
			supportInfo.put("Device", Build.DEVICE);
			supportInfo.put("Don't Keep Activities", Spider.isDontKeepActivitiesOptionSet(this) ? "On" : "Off");
	
			if (!sendingToHelpshift) {
				supportInfo.put("Model", Build.MODEL);
			}
	
		} catch (Throwable t) {
		}

		// Get the preferences
		try {
			String googlePlaySetting;
			// Checked in order: no services gives Unknown, not available gives Unavailable, then
			// connected or not gives Logged In or Logged Out.
			if (Spider.playServices == null) {
				googlePlaySetting = "Unknown";
			} else if (!Spider.playServices.isAvailable()) {
				googlePlaySetting = "Unavailable";
			} else if (Spider.playServices.isConnected()) {
				googlePlaySetting = "Logged In";
			} else {
				googlePlaySetting = "Logged Out";
			}
	
			supportInfo.put("Google Play Games", googlePlaySetting);
			supportInfo.put("Sounds", settings.getBoolean("Sounds", true) ? "On" : "Off");

			// A stored 1, which is also the default, reads Many; any other value reads Few.
			boolean animsMany = (settings.getInt(Preferences.ANIMATIONS_AND_SOUNDS, 1) == 1);
			supportInfo.put("Animations and Sounds",animsMany ? "Many" : "Few");

			supportInfo.put("Number of Suits",settings.getInt(Preferences.NUMSUITS, 1));
	
			supportInfo.put("Unrestricted Deal",settings.getBoolean("UnresDeal", false) ? "On" : "Off");
			supportInfo.put("Unrestricted Undo",settings.getBoolean(Preferences.UNRESUNDO, true) ? "On" : "Off");
	
			String[] orientStrings = { "Auto", "Portrait", "Landscape" };
			// A stored orientation of 0 to 2 picks one of these labels. Any other value throws and
			// skips the remaining entries of this block.
			supportInfo.put("Device Orientation",orientStrings[settings.getInt(Preferences.ORIENTATION, 0)]);
	
			supportInfo.put("Show Congrats",Spider.congratsOff ? "Off" : "On");
			supportInfo.put("Tap To Move", settings.getBoolean("TapMove", true) ? "On" : "Off");
			supportInfo.put("Auto Hints", settings.getBoolean("AutoHints", true) ? "On" : "Off");
	
			supportInfo.put("Card Highlighting", settings.getBoolean("HighlightMovableCards",false) ? "On" : "Off");
			supportInfo.put("Show Time/Moves", settings.getBoolean(Preferences.TIMEMOVES, true) ? "On" : "Off");
			supportInfo.put("Right Handed", settings.getBoolean(Preferences.RIGHTHAND, true) ? "On" : "Off");
			// Score is read from the live view, not from settings. When mwview is null this
			// throws, so Fullscreen and the later entries in this block are left out.
			supportInfo.put("Show Score", (Spider.mwview.scoring == 1) ? "On" : "Off");
			supportInfo.put("Fullscreen", settings.getBoolean("Fullscreen", true) ? "On" : "Off");
			// Custom Background reads true only when the stored background index is exactly 3.
			supportInfo.put("Custom Background", (settings.getInt(Preferences.BACKGROUND, 0) == 3) ? "true" : "false");
			supportInfo.put("Card Back", settings.getInt(Preferences.CARDBACKS, 0));
			supportInfo.put("Card Face", settings.getString("cfValue", "STD_BOLD"));
	
			supportInfo.put("Notifications", (DailyCalendar.notificationsEnabled ? "On" : "Off"));
	
		} catch (Throwable t) {
		}
		
		// Get the stats if mwview is not null
		int totalGames = 0;
		// Stays 0 when no game view exists.
		if (Spider.mwview != null) {
			totalGames = Spider.mwview.stats.getTotalGamesPlayed();
		}
		supportInfo.put("Games Played", totalGames);
				
				
		// These are read from the settings
		supportInfo.put("Last Game Played", settings.getString("LastGamePlayedInfo",""));
		supportInfo.put("Last Game Score",settings.getInt("LastGamePlayedScore", 0));
				
		// Empty when there is no view and N/A when the game is over. Otherwise an optional "Replay
		// of " prefix is followed by the daily challenge id, the winning deal id, or Random.
		// Example: a replayed winner gives "Replay of Winning" plus the id.
		String currentGame = "";
		if (Spider.mwview != null) {
			if (Spider.mwview.isGameOver()) {
				currentGame = "N/A";
			} else {
				if (Spider.mwview.replayed) {
					currentGame = currentGame + "Replay of ";
				}
				if (Spider.mwview.deck.isPlayingDailyChallenge()) {
					currentGame += "Daily Challenge " + Spider.mwview.deck.getDisplayGid();
				} else if (Spider.mwview.deck.playingAWinner) {
					currentGame += "Winning " + Spider.mwview.deck.getDisplayGid();
				} else {
					currentGame += "Random";
				}
			}
		}
		supportInfo.put("Current Game", currentGame);
				
		// Each suit's high score falls back to 0 without a game view.
		supportInfo.put("High Score 1 Suit", ((Spider.mwview != null) ? Spider.mwview.stats.getOneSuiteHighScore() : 0));
		supportInfo.put("High Score 2 Suit", ((Spider.mwview != null) ? Spider.mwview.stats.getTwoSuiteHighScore() : 0));
		supportInfo.put("High Score 3 Suit", ((Spider.mwview != null) ? Spider.mwview.stats.getThreeSuiteHighScore() : 0));
		supportInfo.put("High Score 4 Suit", ((Spider.mwview != null) ? Spider.mwview.stats.getFourSuiteHighScore() : 0));

		try {
			supportInfo.put("Store", (Spider.STORE == 1) ? "Amazon" : "Google");
			supportInfo.put("Ad Control Version","2.3.9");
			supportInfo.put("Last Ad Networks", Spider.appInstance.adControl.getLastAdNets());

			supportInfo.put("Treasure Data UUID", Spider.getTreasureDataUUID() );
			supportInfo.put("Treasure Data Session",
					(Spider.appInstance != null) ? TreasureData.getSessionId(Spider.appInstance) : "null");
		} catch (Throwable t) {

		}

		return supportInfo;
	}

	// Top level tags should all be lowercase
	//
	private String[] getHelpshiftTags() {
		// The android tag is always added. "high frequency user" is added at 500 or more games
		// played, which counts as 0 without a view. The install age uses
		// PackageInfo.firstInstallTime, not the NewInstallTimestamp setting used in the info map.
		int totalGames = 0;
		ArrayList<String> tagsList = new ArrayList<String>();
		tagsList.add("android");
		if (Spider.mwview != null) {
			totalGames = Spider.mwview.stats.getTotalGamesPlayed();
		}

		if (totalGames >= 500) {
			tagsList.add("high frequency user");
		}

		try {
			// users who installed within the last 7 days are tagged as new
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			Long installDate = info.firstInstallTime;
			// An install exactly 7 days old still counts as new, because the comparison is <=.
			if (System.currentTimeMillis() - installDate <= 7L * Shared.MILLIS_IN_A_DAY) {
				tagsList.add("new user");
			}
		} catch (Throwable t) {
		}

		String[] helpshiftTags = tagsList.toArray(new String[tagsList.size()]);
		return helpshiftTags;
	}

	/**
	 * Shows the badge icon when support replies are waiting and clears the icon otherwise. It runs
	 * from onResume, so the badge refreshes on each return to the screen.
	 */
	private void badgeSupportButtonIfNeeded() {
		Preference support = (Preference) findPreference("supportPref");
		try {
			if (Spider.getCustomerSupportRepliesCount() > 0) {
				((PreferenceWithIcon)support).setIconBitmap(Shared.getBitmapFromID(R.drawable.img_pref_icon_badge_1,0, 0));
			} else {
				((PreferenceWithIcon)support).setIconBitmap( null);
			}
		} catch (Throwable t) {
		}
	}
	
	/**
	 * Looks up the fixed package name rather than getPackageName(), and returns "0" when the
	 * lookup throws.
	 */
	private String getAppVersion() { 
		Context context = getApplicationContext();
		String s;
	    s = "0"; 
		try{
	    	// m.versionName returns the versionName.
	        PackageManager m = context.getPackageManager();
	        PackageInfo pi = m.getPackageInfo("com.cyreno.spider", 0);
	        s = pi.versionName;
		}catch(Exception ex) {}
		return s;
	}

	/**
	 * Closes a picker started by getImage that is still open, by its request code, so it does not
	 * outlive the settings screen.
	 */
	@Override
	public void finish() {
		if (waitingOnRequestCode != null) {
			// close the image picker if it is still open
			finishActivity(waitingOnRequestCode);
			waitingOnRequestCode = null;
		}
		super.finish();
	}
	
	/**
	 * On API 11 and later, an offline device asks the picker for local images only. Any failure to
	 * build or start the picker shows the unableselimg toast.
	 */
	private void getImage(int responseCode) {
        try
		{

			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			photoPickerIntent.setType("image/*");

			if (Build.VERSION.SDK_INT >= 11) {
				// When the device is offline, ask the picker for local files only.
				if (Spider.mwview != null && !Spider.mwview.isNetAvail()) {
					photoPickerIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
				}
			}

			// Recorded before the launch so finish can cancel the picker even before a result
			// arrives.
			waitingOnRequestCode = responseCode;
			Spider.setProcessKillTempTimeoutFactor(3);
			startActivityForResult(photoPickerIntent, responseCode);
			
		} catch (Throwable t) {
			showToast(R.string.unableselimg);
		}
	}

	/**
	 * The pending code is cleared first. A cancelled pick reopens the matching list so the user
	 * can choose another option.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		waitingOnRequestCode = null;
		
		switch(requestCode) { 
		// user opened the gallery and picked an image for a custom background
		case REQ_CODE_PICK_IMAGE_BG:
		    if(resultCode == RESULT_OK){	
		    	accessImageAndLaunchCropActivity(imageReturnedIntent, false);
		    }
		    else {
				try { clickPreference("bgPref"); } catch(Throwable t) { }
			}
		    break; 
		   
		// user opened the gallery and picked an image for a custom card back
		case REQ_CODE_PICK_IMAGE_CB:
		    if(resultCode == RESULT_OK){
		    	if (imageReturnedIntent != null) {
	    			// get the current card width and height, and set to default if there is an issue
				    int w = 104;
				    int h = 145;
				    try {
				    	w = Spider.getCardW();
				    	h = Spider.getCardH();
				    } catch(Throwable t) { }
				    if( w<=0 || h<=0 ) {
				    	w = 104;
				    	h = 145;
				    }
				    
				    // find the card back overlay resource identifier, based on card width
        		    String idName = "cardbackoverlay";
       		    	// The overlay suffix depends on width: 104 and above gives 104, 90 to 103
       		    	// gives 72, 65 to 89 gives 2x, and below 65 gives no suffix. Example: w=95
       		    	// gives cardbackoverlay72.
       		    	if(w >= 104)
       		    		idName += "104";
       		    	else if(w >= 90)
       		    		idName += "72";
        		    else if(w >= 65)
        		    	idName += "2x";		        				
        		    int id = getResources().getIdentifier( "drawable/" + idName, null, getPackageName()); // returns 0 if was not found		        		    
				
        		    // set our static variables in CropActivity, so that this non-default crop overlay is used instead during editing
					CropActivity.setCardBackVariables(id, w, h);
					accessImageAndLaunchCropActivity(imageReturnedIntent, true);
		    	}
		   }
		    else {
				try { clickPreference("cbPref"); } catch(Throwable t) { }
			}
		    break;
		}		
	}

	/**
	 * CropActivity gets its input through static state, so imageUri and the crop mode are set
	 * before it starts. A null intent does nothing, and any failure shows the unableselimg toast.
	 */
	private void accessImageAndLaunchCropActivity(Intent imageReturnedIntent, boolean cropCardBack) {
    	try {
			if (imageReturnedIntent != null) {
				CropActivity.imageUri = imageReturnedIntent.getData();
				if (cropCardBack) {
					CropActivity.enableCardBackCropping();
				} else {
					CropActivity.enableBackgroundCropping();
				}
				Intent cropActivity = new Intent( getBaseContext(), CropActivity.class );
	            startActivity( cropActivity );
			}
    	} 
    	catch (Throwable t) { 
    		showToast( R.string.unableselimg );
    	}
	}
	   
	@Override
	protected void onPause() {
		super.onPause();		

		// Drops the custom toast layout tied to this activity while the screen is paused.
		CustomToast.destroyLayout( this );
	}
		
	/**
	 * finish does not return early, so the checks below still run after it. At most one of the
	 * crop dialog, background list or card-back list is handled per resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();		

		// If on Shared Stats screen opened Trophy Room then make sure settings are closed
		if(Spider.showTrophyRoomFromStats) {
			finish();
		}

		// If a preferences dialog is intended to be opened upon display
		if(showCropFailedMessage) {
			displayCropFailedDialog();
		} else if (openBackgroundList) {
			openBackgroundList = false;
			try { clickPreference("bgPref"); } catch(Throwable t) { }
		} else if (openCardBackList) {
			openCardBackList = false;
			try { clickPreference("cbPref"); } catch(Throwable t) { }
		}
		
		// hide the cross-promo tray after a short delay
		if( Spider.mwview != null && Spider.mwview.getCrossPromoTray() != null ) {
			// The cross-promo tray is hidden 250 ms later on the game view's thread.
			Spider.mwview.postDelayed( new Runnable() { public void run() { MWView.hideCrossPromoTray(); } }, 250);
		}

		if (Spider.helpshiftEnabled) {
			badgeSupportButtonIfNeeded();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cleared after super.onDestroy so instance never points at a destroyed activity.
		instance = null;
	}	
	
	/**
	 * Does nothing when the group is missing or is not a PreferenceGroup.
	 */
	private void removePreferenceFromGroup( Preference pref, String groupName ) {
		try {
			PreferenceGroup pg = (PreferenceGroup) findPreference( groupName );
			pg.removePreference( pref );
		}
		catch( Throwable t ) { }
	}
	
	private void showToast( int stringID ) {
		Context context = getApplicationContext();
		// Shown for 4000 ms, centred, as black text on white.
		CustomToast toast = CustomToast.makeText(this, context.getString(stringID), Long.valueOf(4000));
		toast.setPosition(CustomToast.Position.CENTER);
		toast.setBackgroundColor(Color.WHITE);
		toast.setTextColor(Color.BLACK);
		toast.show();

	}
	
	private void displayCropFailedDialog() {
		// The flag is cleared before showing, so a dialog that fails to open is not retried on
		// every resume.
		showCropFailedMessage = false;

		try {
		    new AlertDialog.Builder(this)
		        .setMessage(R.string.cropFailedMessage)
		        .setNeutralButton(R.string.ok,null)
		        .create().show();
		} catch (Throwable t) { }
    }
}
