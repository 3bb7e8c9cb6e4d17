/*
 * Hosts a VPAID or MRAID ad creative in a WebView wrapped in this FrameLayout, with a native close
 * toolbar plus skip and countdown bars laid over it. initiateRhythmVpaidAdView builds the views
 * and exposes WebAppInterface to page script. Once the template page finishes loading,
 * AppWebViewClient injects loadCreative. From then on the creative reports events as URLs through
 * onBridgeCalls into handleClick, which drives state changes, VAST tracking (fireEvent,
 * executeUrl) and publisher callbacks (dispatchEventToPublisher). Native-to-page calls always go
 * through injectJavaScriptWrapper on the UI thread, and four java.util.Timer pairs, each guarded
 * by its own lock object, run the load timeout, remaining-time polling, heartbeat and resume
 * watchdog. Teardown runs stop, then stopAdAfterInterval, then stopAd, then bringDownAdView, which
 * detaches this object from its owning ad.
 */
package com.brameno.ad.sdk.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.MailTo;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brameno.ad.sdk.ProxySettings;
import com.brameno.ad.sdk.RhythmEvent;
import com.brameno.ad.sdk.BrameNoAd;
import com.brameno.ad.sdk.BrameNoAdActivity;
import com.brameno.ad.sdk.config.Headers;
import com.brameno.ad.sdk.events.DisplayEventTracking;
import com.brameno.ad.sdk.media.AdMedia;
import com.brameno.ad.sdk.media.VideoAdSession;
import com.brameno.ad.sdk.remote.RhythmAdServerAPI;
import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.settings.SettingsContentObserver;
import com.brameno.ad.sdk.util.ActivityIPCHelper;
import com.brameno.ad.sdk.util.MraidOrientation;
import com.brameno.ad.sdk.util.NoAdReason;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.RhythmConstants;
import com.brameno.ad.sdk.util.Util;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RhythmVideoAdInternal is a wrapper class around RhythmWebView. It binds
 * RhythmWebView to application and communicates between JS and native code
 */
final public class RhythmVideoAdInternal extends FrameLayout implements
		View.OnTouchListener, RhythmLandingPageViewListener {

	/**
	 * Integer constants for currentState rather than an enum, so currentState starts at 0, a value
	 * matching none of them, until a handler sets it. The error value makes onBridgeCalls drop
	 * every later creative event and makes stopAd report AdError instead of AdStopped.
	 */
	static final class State {
		public static final int error = 1;
		public static final int idle = 2;
		public static final int preparing = 3;
		public static final int playing = 4;
		public static final int paused = 5;
		public static final int stopped = 6;
		public static final int skipped = 7;

		protected State() {
		}
	}

	/*
	 * Native events to JS
	 */
	private final String START_AD = "net.rnmd.vpaid.startAd();";
	/**
	 * Scripts handed to injectJavaScriptWrapper; each calls a function on the net.rnmd.vpaid
	 * object that the template page defines, and results come back through WebAppInterface rather
	 * than through the script's return value.
	 */
	private final String PAUSE_AD = "net.rnmd.vpaid.pauseAd();";
	private final String RESUME_AD = "net.rnmd.vpaid.resumeAd();";
	private final String STOP_AD = "net.rnmd.vpaid.stopAd();";
	private final String AD_SKIPPABLE = "net.rnmd.vpaid.getAdSkippableState();";
	private final String AD_REMAINING_TIME = "net.rnmd.vpaid.getAdRemainingTime();";
	private final String HEART_BEAT = "net.rnmd.vpaid.heartbeat();";
	/**
	 * Name under which WebAppInterface is registered with addJavascriptInterface, so page script
	 * reaches the native side through an object of this name.
	 */
	private final String VPAID_BRIDGE_NAME = "rnmdBridgeCalls";
	private final String SKIP_AD = "net.rnmd.vpaid.skipAd();";

	/**
	 * Injected in place of onAdLoaded when the loaded ad reports the display type; the page
	 * answers through WebAppInterface.getDisplayAdData, which then finishes loading.
	 */
	private final String GET_DISPLAY_DATA = "net.rnmd.vpaid.getDisplayAdData();";

	/*
	 * MRAID scripts
	 */
	private final String MRAID_SCHEME = "brameno.sdk.";
	/**
	 * %s receives true or false from setViewableProperty and from stop, for example
	 * "mraid.internal.setProperties({viewable: false});".
	 */
	private final String MRAID_VIEWABLE = "mraid.internal.setProperties({viewable: %s});";
	private final String MARAID_INIT_VAR = "var brameno = brameno || {}; brameno.sdk = brameno.sdk || {};";
	/**
	 * First %s is the lower-cased DisplayState name, second is the coordinate list from
	 * getWebviewScreenSettings, giving for example "mraid.internal.setProperties({state:
	 * 'default',defaultX: 0,defaultY:0,defaultWidth:320,defaultHeight:50});".
	 */
	private final String MRAID_STATE = "mraid.internal.setProperties({state: '%s',%s});";

	private final String DISPLAY = "display";
	private final String AD_TYPE = "adType";
	/**
	 * Event data passed with DeviceBackButtonPressed when the back press is allowed to skip the
	 * ad.
	 */
	private final String ON_DEVICE_BACK_BUTTON_PRESSED = "sdk://onDeviceBackButtonPressed";

	/**
	 * Supplies the VAST media JSON for loadCreative, the duration compared in
	 * updateSkipButtonVisibility and the current media whose tracking URLs fireEvent sends.
	 */
	VideoAdSession videoSession = null;

	/**
	 * Owning ad object; nearly every caught exception is reported to it, and bringDownAdView
	 * clears its back reference to this view when the ad is torn down.
	 */
	public BrameNoAd rhythmVideoAd = null;

	/**
	 * Only copies references and the fullscreen flag; no views exist until
	 * initiateRhythmVpaidAdView runs. adParameters must be non-null because getUiHashMap is called
	 * on it immediately.
	 */
	public RhythmVideoAdInternal(Context context, VideoAdSession currentSession,
			BrameNoAd video_ad, RhythmAdParameters adParameters) {
		super(context);
		this.context = context;
		videoSession = currentSession;
		rhythmVideoAd = video_ad;
		rhythmAdParameters = adParameters;
		uiHashMap = adParameters.getUiHashMap();
		isFullscreen = adParameters.isFullscreen();
	}

	/**
	 * Filled from the ad webview's settings in initiateRhythmVpaidAdView.
	 */
	String userAgent = "";

	/**
	 * Records the time of each finger-down on the ad webview; onAdClickThru opens a landing page
	 * only if a click follows such a tap within the tap interval. Returns false so the webview
	 * still receives the touch.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			if (rhythmVpaidAdView != null && v.getId() == rhythmVpaidAdView.getId()
					&& event.getAction() == MotionEvent.ACTION_DOWN) {
				Calendar calander = Calendar.getInstance();
				mLastTapTime = calander.getTimeInMillis();
				RLog.d("Touched in webview, time: " + mLastTapTime);
			}
		} catch (Exception e) {
			rhythmVideoAd.reportException(e);
		}
		return false;
	}

	/**
	 * Main creative webview; the timer and skip views each own a separate webview that
	 * destroyWebView cleans up separately.
	 */
	RhythmWebView rhythmVpaidAdView = null;
	RhythmTimerView rhythmTimerView = null;
	RhythmSkipView rhythmSkipView = null;

	/**
	 * Inner container that holds the ad webview's layout, itself placed inside mainWebviewLayout.
	 */
	FrameLayout webViewLayout = null;
	Context context = null;

	// Shows user actions
	RelativeLayout toolbar;
	// Show timer
	RelativeLayout timerBar;
	// Show skip button
	RelativeLayout skipBar;
	// Holds the skip and timer bars
	RelativeLayout buttonTopBar;
	/**
	 * Lives in the bottom toolbar; a click calls userClose.
	 */
	private Button closeButton;
	/**
	 * URL of the template page. onPageFinished injects the creative only when this page loads,
	 * onPageStarted treats any other URL as a click, and onWebViewLoadError chooses its error code
	 * by comparing against it.
	 */
	String vpaidTemplate = "";
	/**
	 * Cleared after the first template load so loadCreative is injected at most once even if the
	 * template page reloads.
	 */
	boolean loadingFirstTime = true;
	/**
	 * Set true in onAdLoaded only when the adDuration query value parses to a positive integer;
	 * reset to false on each load.
	 */
	boolean adHasTimerDuration = false;
	/**
	 * Heartbeat handshake flag: HeartBeatCheck sets it false and injects a heartbeat, the page's
	 * heartbeat reply sets it back, and if it is still false on the next tick the ad is stopped as
	 * an error.
	 */
	boolean isBridgeAlive = true;

	// Every time, we need to get actual duration of video and set it.
	private boolean isFirstTimeToGetTotalDuration = true;

	/*
	 * Error
	 */
	private Timer errorTimer;
	/**
	 * CheckErrorTask acts only while timeOut is true. Callers set it false before
	 * dismissErrorTimer so a task already running skips its stop, and set it true again once the
	 * timer is armed.
	 */
	private CheckErrorTask checkErrorTask;
	boolean timeOut;
	private final Object errorTimerSynchronizeObject = new Object();
	/*
	 * Vpaid status timer
	 */

	Timer vpaidTimer;
	/**
	 * Polls the creative for remaining time once a second while the video runs; replies arrive in
	 * getAdRemainingTime.
	 */
	VpaidStatusTask vpaidStatusTask;
	final Object vpaidTimerSynchronizeObject = new Object();
	/*
	 * Heartbeat Times
	 */

	private Timer heartBeatTimer;
	/**
	 * Each timer/task pair below is created fresh on start and nulled on stop, because a cancelled
	 * TimerTask or Timer cannot be scheduled again.
	 */
	private HeartBeatCheck heartBeatCheck;
	private final Object heartBeatTimerSynchronizeObject = new Object();

	/*
	 * Ad remaining time Times
	 */

	private Timer adPlayingTimer;
	/**
	 * Watchdog armed by resume for video ads; onAdPlaying cancels it, and if it fires first the ad
	 * is stopped as an error.
	 */
	private AdPlayingCheck adPlayingCheck;
	private final Object adPlayingTimerSynchronizeObject = new Object();

	/**
	 * Period in milliseconds of the remaining-time poll.
	 */
	private final int CHECK_INTERVAL = 1000;
	/**
	 * Delay in milliseconds between injecting the stop or skip script and running stopAd, which
	 * tears the view down.
	 */
	private final int STOP_AD_INTERVAL = 500;

	/**
	 * Makes fireImpression one-shot, since both onAdStarted and onAdImpression call it.
	 */
	boolean isAdAckFired = false;
	/**
	 * Ensures the stop script, or the viewable-false script for display ads, is injected at most
	 * once.
	 */
	private boolean stopInjected = false;

	int currentState;
	/**
	 * Null until display data loads; onPageFinished sets DEFAULT and expandView or resizeView
	 * switch to EXPANDED or RESIZED, which decides whether close collapses or ends the ad.
	 */
	DisplayState displayState;

	/**
	 * String settings read here include button positions, visibility and delays, heartbeat,
	 * resume, load and playing timeouts, and the mapUrlRequests JSON.
	 */
	public HashMap<String, String> uiHashMap = null;

	/**
	 * The skip bar shows when isSkippable and isTimeToShowSkipButton are both true, or when
	 * showCloseOnExpand is set. Once isCountDownTimerSetVisible turns false,
	 * onAdExtCountDownTimerVisible stops changing it.
	 */
	boolean isSkippable = true;
	boolean isTimeToShowSkipButton = false;
	boolean allowBackButtonPress = true;
	boolean isCountDownTimerSetVisible = true;
	/*
	 * URl mapping
	 */
	private String urlMapTo = "";
	/**
	 * Maps a URL substring to a replacement URL. Bridge events fill and empty it, webview request
	 * threads read it, so every access synchronizes on the map; urlMapTo holds the target of the
	 * last match found.
	 */
	private final HashMap<String, String> urlMapRequestKeys = new HashMap<String, String>();

	/*
	 * Error variables
	 */
	private String error_code = "";
	/**
	 * error_code together with these extra details is merged into errorHashmap by stopAd to build
	 * the AdError query sent to the publisher.
	 */
	private HashMap<String, String> error_extrainfo = new HashMap<String, String>();
	private HashMap<String, String> errorHashmap = new HashMap<String, String>();

	/**
	 * HeartBeatCheck injects heartbeats only while this is true; startHeartBeatTimer sets it and
	 * stopHeartBeatTimer clears it.
	 */
	boolean showCloseBar = true;
	/**
	 * Clock deadline set by pause; resume stops the ad instead of resuming once the current time
	 * has passed it.
	 */
	private int adResumeTimeOut = 0;
	/**
	 * didDismissLandingPageView may set this false so the next resume leaves the ad paused; resume
	 * resets it to true afterwards.
	 */
	private boolean resumeAd = true;

	/**
	 * Set when a landing page activity is started and cleared in resume. While set, no second
	 * landing page opens and the webview client does not report navigations as clicks.
	 */
	private boolean isLandingPageOpen = false;
	/**
	 * Defaults used when the settings hold no value; initHeartbeatAndResumeTimeouts overwrites
	 * them.
	 */
	int heartbeatTimeout = 3;
	double adResumeTimeoutMillis = 0;

	/*
	 * Layout height and width for changes calculation
	 */
	private int layoutHeight;
	/**
	 * Last size used for the skip and timer margins; resetTimerAndSkipPosition recalculates only
	 * when the view's size differs.
	 */
	private int layoutWidth;
	/*
	 * AdStart
	 */
	public boolean startAdInjected = false;

	/**
	 * Query key read by the useCustomClose event.
	 */
	private final String CUSTOM_CLOSE_KEY = "customClose";
	private String vpaidErrorUrl = "";
	/*
	 * MRAID VARS
	 */
	public boolean isDisplayAd = false;
	/**
	 * isDisplayAd switches many paths to MRAID handling and is never reset to false here. While
	 * isDisplayAdDataLoading is true, navigations are not treated as clicks, and the next
	 * onPageFinished runs MRAID setup once and clears it.
	 */
	boolean isDisplayAdDataLoading = false;
	/**
	 * Raw data received from the page in getDisplayAdData.
	 */
	String displayAdDataString = "";
	boolean isFullscreen = false;
	/**
	 * Replaced on every expand or resize after cleanUp on the previous instance.
	 */
	RhythmExpandView rhythmExpandView = null;
	/**
	 * Default position and size of the ad webview in dip, filled by setWebViewDefaults and
	 * reported to MRAID through getProperties.
	 */
	private int defaultX = 0, defaultY = 0, defaultWidth = 0, defaultHeight = 0;
	int screenWidth = 0, screenHeight = 0;

	private final int WIDGET_SIZE = 0;
	/**
	 * Event URL of the last onAdLoaded, kept so getDisplayAdData can finish loading with it later.
	 */
	private String adLoadedUrl = "";

	/**
	 * Keyed by bridge host; an entry with always false fires its URLs only once, tracked through
	 * isFired.
	 */
	HashMap<String, DisplayEventTracking> displayEventTracking = new HashMap<String, DisplayEventTracking>();
	/**
	 * Scripts injected after MRAID setup in onPageFinished, the load script first.
	 */
	String javascriptOnLoad = "";
	String javascriptOnDisplay = "";
	boolean showCloseOnExpand = false;
	/**
	 * MRAID orientation settings: activityOrientation holds the orientation saved before
	 * expanding, and mraidBridgeForceOrientation -1 means the creative asked for no forced
	 * orientation.
	 */
	private boolean allowOrientationChange = true;

	private boolean forceOrientation = false;
	private int activityOrientation = -1;

	private int mraidBridgeForceOrientation = -1;

	/**
	 * Set when forceOrientation locks a fullscreen ad outside expand or resize; unExpandView then
	 * skips relocking to the activity's own orientation.
	 */
	private boolean isOrientationAppliedToFullscreen = false;

	/**
	 * Restored by bringDownAdView when the ad is taken down.
	 */
	int activityOrientationBeforeAdOnscreen = -1;

	/**
	 * Left, top, width and height in dip of the last expanded or resized layout, read back in
	 * onConfigurationChanged.
	 */
	private int[] resizedProperties = new int[4];

	/**
	 * Set by onAdMediaFile and cleared after reporting; CheckErrorTask copies it into the extra
	 * info on a load timeout.
	 */
	private String mediaUrl = "";

	RhythmAdParameters rhythmAdParameters = null;

	private long mLastTapTime = 0;

	/**
	 * Resends the volume when system settings change. It is registered on the application context,
	 * so destroyWebView and re-initialisation must unregister it.
	 */
	SettingsContentObserver mSettingsContentObserver = null;

	private Vibrator vibrator = null;

	/**
	 * Root container added to this view; expand and default layout params are applied to it.
	 */
	private FrameLayout mainWebviewLayout = null;

	/**
	 * Last remaining-time string; getAdRemainingTime treats an unchanged value as a paused ad.
	 */
	private String previousTime;

	/*
	 * Pass the current device volume to the ad
	 */
	void setAdVolume() {
		// The cast to float comes before the division so integer division is avoided: music volume
		// 7 of a maximum of 15 sends 0.46666667 to setAdVolume.
		try {
			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			float volumeLevel = (float) audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC)
					/ audioManager
							.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			injectJavaScriptWrapper("net.rnmd.vpaid.setAdVolume("
					+ volumeLevel + ")");
		} catch (Exception e) {
			if (rhythmVideoAd != null) {
				rhythmVideoAd.reportException(e);
			}
		}
	}

	/*
	 * Create the ad webview and its layouts
	 */
	void initiateRhythmVpaidAdView() {
		try {
			// Any earlier observer is unregistered first so repeated initialisation never leaves
			// two observers sending volume updates.
			if (mSettingsContentObserver != null) {
				context.getApplicationContext().getContentResolver()
						.unregisterContentObserver(mSettingsContentObserver);
				mSettingsContentObserver = null;
			}
			mSettingsContentObserver = new SettingsContentObserver(context, getHandler()) {
				@Override
				public void onChange(boolean selfChange) {
					super.onChange(selfChange);
					setAdVolume();
				}
			};
			context.getApplicationContext().getContentResolver()
					.registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsContentObserver);
		} catch (Exception e) {
			// If reporting the failure itself fails, the method returns before the webview is
			// built.
			try {
				if (rhythmVideoAd != null) {
					rhythmVideoAd.reportException(e);
				}
			} catch (Exception e1) {
				if (rhythmVideoAd != null) {
					rhythmVideoAd.reportException(e1);
				}
				return;
			}
		}
		try {
			// Clears views from a previous initialisation before the new webview tree is added.
			removeAllViews();
			RLog.d("=================initiateRhythmVpaidAdView()==");
			rhythmVpaidAdView = new RhythmWebView(context, this);
			rhythmVpaidAdView.setOnTouchListener(this);
			rhythmVpaidAdView.setTag(RhythmConstants.UI_TAG_AD_WEBVIEW);
			userAgent = rhythmVpaidAdView.getSettings().getUserAgentString();
			vpaidTemplate = RhythmAdParameters.getValidString(rhythmAdParameters.vpaidTemplateUrl);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			rhythmVpaidAdView.setLayoutParams(params);
			// The webview's layout must exist before addWebViewLayout, which places it into the
			// container tree.
			RelativeLayout main_layout = rhythmVpaidAdView.getLayout();
			if (main_layout != null) {
				main_layout.setLayoutParams(params);
				main_layout.setBackgroundColor(Color.BLACK);
			}
			rhythmVpaidAdView.setBackgroundColor(Color.BLACK);
			addView(addWebViewLayout());
			rhythmVpaidAdView.setBackgroundColor(Color.BLACK);
			// The webview stays hidden here and the bridge object is attached only after the
			// layout is built.
			rhythmVpaidAdView.setVisibility(View.GONE);
			rhythmVpaidAdView.addJavascriptInterface(new WebAppInterface(context), VPAID_BRIDGE_NAME);
		} catch (Exception e) {
			if (rhythmVideoAd != null) {
				rhythmVideoAd.reportException(e);
			}
		}
	}

	/*
	 * Read heartbeat and resume timeouts from the UI configuration
	 */
	void initHeartbeatAndResumeTimeouts() {
		// Heartbeat falls back to 3 when the key is missing, the text does not parse or the value
		// is negative, and fractions truncate, so "2.9" gives 2. The resume timeout keeps its
		// preset 600.0 on a parse failure or a negative value and is otherwise stored as parsed.
		if (uiHashMap != null && uiHashMap.containsKey("heartbeatTimeoutSeconds")) {
			String heartbeatTimeoutKey = uiHashMap.get("heartbeatTimeoutSeconds");
			double heartbeat;
			try {
				heartbeat = Double.parseDouble(heartbeatTimeoutKey);
			} catch (NumberFormatException e) {
				if (rhythmVideoAd != null) {
					rhythmVideoAd.reportException(e, "TAG_HEARTBEAT_TIMEOUT = " + heartbeatTimeoutKey);
				}
				heartbeat = 3.0;
			}
			heartbeatTimeout = (int) heartbeat;
			if (heartbeatTimeout < 0) {
				heartbeatTimeout = 3;
			}
		} else {
			heartbeatTimeout = 3;
		}
		if (uiHashMap != null && uiHashMap.containsKey("adResumeTimeoutSeconds")) {
			adResumeTimeoutMillis = 600.0;
			String adResumeTimeoutKey = uiHashMap.get("adResumeTimeoutSeconds");
			try {
				adResumeTimeoutMillis = Double.parseDouble(adResumeTimeoutKey);
			} catch (NumberFormatException e) {
				if (rhythmVideoAd != null) {
					rhythmVideoAd.reportException(e, "TAG_AD_RESUME_TIMEOUT = " + adResumeTimeoutKey);
				}
			}
			if (adResumeTimeoutMillis < 0.0) {
				adResumeTimeoutMillis = 600.0;
			}
		} else {
			adResumeTimeoutMillis = 600.0;
		}
	}

	/**
	 * Requires the context to be an Activity, because of the cast.
	 */
	void saveActivityOrientationBeforeAdOnscreen() {
		activityOrientationBeforeAdOnscreen = getActivityOrientation((Activity) context);
	}

	FrameLayout addWebViewLayout() {
		// Builds mainWebviewLayout holding the webview container, a hidden bottom toolbar with the
		// close button and a top bar that later receives the skip and timer bars. If an exception
		// occurs part way, whatever was built so far is still returned.
		try {
			mainWebviewLayout = new FrameLayout(context);
			webViewLayout = new FrameLayout(context);

			FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

			webViewLayout.setLayoutParams(rp);

			if (rhythmVpaidAdView != null) {
				RelativeLayout main_layout = rhythmVpaidAdView.getLayout();
				if (main_layout != null) {
					webViewLayout.addView(main_layout);
				}
			}

			mainWebviewLayout.addView(webViewLayout);

			// 50 dp in pixels: at density 2.0 the toolbar is 100 px tall and the close button 90
			// px.
			int height = 50;
			if (getResources() != null) {
				height = (int) (50 * getResources().getDisplayMetrics().density);
			}

			toolbar = new RelativeLayout(context);
			toolbar.setId(102);
			FrameLayout.LayoutParams toolbarParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, height);
			toolbarParams.gravity = Gravity.BOTTOM;
			toolbar.setLayoutParams(toolbarParams);
			toolbar.setBackgroundColor(-10987689);

			closeButton = new Button(context);
			closeButton.setId(101);
			RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT, height - 5 * 2);
			buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
			closeButton.setLayoutParams(buttonParams);
			closeButton.setText("Close");
			toolbar.addView(closeButton);

			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						userClose();

					} catch (Exception e) {
						if (rhythmVideoAd != null) {
							rhythmVideoAd.reportException(e);
						}
					}
				}
			});
			mainWebviewLayout.addView(toolbar);
			toolbar.setVisibility(View.GONE);

			buttonTopBar = new RelativeLayout(context);
			buttonTopBar.setId(1020);
			FrameLayout.LayoutParams topButtonbarParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			topButtonbarParams.gravity = Gravity.TOP;
			buttonTopBar.setLayoutParams(topButtonbarParams);
			mainWebviewLayout.addView(buttonTopBar);

		} catch (Exception e) {
			if (rhythmVideoAd != null) {
				rhythmVideoAd.reportException(e);
			}
		}
		return mainWebviewLayout;

	}

	void addSkipBar() {
		// buttonTopBar must already exist, so addWebViewLayout has to run first; the bar stays
		// hidden until showSkip shows it.
		skipBar = new RelativeLayout(context);
		skipBar.setId(800);
		if (rhythmSkipView != null) {
			skipBar.addView(rhythmSkipView);
		}
		buttonTopBar.addView(skipBar);
		setSkipButtonLayoutParams();
		skipBar.setVisibility(View.GONE);
	}

	void addTimerBar() {
		// Like addSkipBar, this relies on buttonTopBar and keeps the bar hidden until
		// setTimerVisibility shows it.
		timerBar = new RelativeLayout(context);
		timerBar.setId(103);
		if (rhythmTimerView != null) {
			timerBar.addView(rhythmTimerView);
		}
		if (timerBar != null) {
			buttonTopBar.addView(timerBar);
		}
		setTimerLayoutParams();
		timerBar.setVisibility(View.GONE);
	}

	void setSkipButtonLayoutParams() {
		// Both the view and its bar must exist, since the margins are set on the view and the
		// alignment rules on the bar.
		if (rhythmSkipView != null && skipBar != null) {
			skipBar.setLayoutParams(getSkipLayoutParams());
			skipBar.requestLayout();
		}
	}

	void setTimerLayoutParams() {
		if (rhythmTimerView != null && timerBar != null) {
			timerBar.setLayoutParams(getTimerLayoutParams());
			timerBar.requestLayout();
		}
	}

	public void resetTimerAndSkipPosition() {
		try {

			// Percentage margins depend on the view size, so they are recomputed only when
			// getHeight or getWidth differ from the stored size.
			this.requestLayout();
			int updatedHeight = this.getHeight();
			int updatedWidth = this.getWidth();

			if (updatedHeight != layoutHeight || updatedWidth != layoutWidth) {
				layoutHeight = updatedHeight;
				layoutWidth = updatedWidth;

				setSkipButtonLayoutParams();
				setTimerLayoutParams();
			}
		} catch (Exception e) {
			RLog.d("Exception in resetTimerAndSkipPosition: " + e);
			if (rhythmVideoAd != null) {
				rhythmVideoAd.reportException(e);
			}
		}
	}

	/*
	 * Size in pixels from a "px" value or a percentage of the display size
	 */
	final int getWidgetSize(String sizeString, int displaySize) {
		// A value with "px" is parsed as an integer and passed through Util.convertDpToPixels;
		// otherwise "%" is stripped and the rest taken as a percentage, so "25%" of 800 gives 200.
		// An unparseable percentage falls back to 40, while null, empty or an unparseable px value
		// gives 0.
		int widgetSize = 0;
		if (sizeString != null) {
			if (sizeString.contains("px")) {
				String size = sizeString.replace("px", "");
				if (!Util.isNull(size)) {
					try {
						widgetSize = Util.convertDpToPixels(Integer.parseInt(size), context);
					} catch (Exception e) {
						if (rhythmVideoAd != null) {
							rhythmVideoAd.reportException(e, "sizeString = " + size);
						}
					}
				}
			} else {
				String size = sizeString.replace("%", "");
				if (!Util.isNull(size)) {
					double buttonWidthSize = 40.0;
					try {
						buttonWidthSize = Double.parseDouble(size);
					} catch (NumberFormatException e) {
						if (rhythmVideoAd != null) {
							rhythmVideoAd.reportException(e, "sizeString = " + size);
						}
					}
					buttonWidthSize /= 100.0;
					widgetSize = (int) (displaySize * buttonWidthSize);
				}
			}
		}
		return widgetSize;
	}

	/**
	 * The settings JSON, for example {"top":"10%","right":"5px"}, picks the alignment: top wins
	 * over bottom, right over left. Percentages use the size minus half the skip view, so width
	 * 1000 with skip width 200 gives 900, and "5%" gives 45. Margins go on the skip view's inner
	 * layout, and the returned params carry only the alignment rules.
	 */
	private RelativeLayout.LayoutParams getSkipLayoutParams() {
		RelativeLayout.LayoutParams skipBarLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int width = layoutWidth;
		int height = layoutHeight;
		if (rhythmSkipView != null) {
			// Division binds first, so only half of the skip height or width is subtracted.
			int heightIfPercentage = height - rhythmSkipView.getSkipHeight() / 2;
			int widthIfPercentage = width - rhythmSkipView.getSkipWidth() / 2;
			int marginTop = 0;
			int marginLeft = 0;
			int marginBottom = 0;
			int marginRight = 0;
			String buttonPositionKey = "skipButtonPosition";
			if (isDisplayAd) {
				buttonPositionKey = "closeDisplayButtonPosition";
			}
			if (uiHashMap != null && uiHashMap.containsKey(buttonPositionKey)) {
				try {
					String buttonPosString = uiHashMap.get(buttonPositionKey);
					if (!Util.isNull(buttonPosString)) {
						JSONObject obj = new JSONObject(buttonPosString);
						if (obj.has("top")) {
							skipBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							marginTop = getSize(obj.getString("top").trim(), heightIfPercentage);
						} else if (obj.has("bottom")) {
							skipBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							marginBottom = getSize(obj.getString("bottom").trim(), heightIfPercentage);
						}
						if (obj.has("right")) {
							skipBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							marginRight = getSize(obj.getString("right").trim(), widthIfPercentage);
						} else if (obj.has("left")) {
							skipBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							marginLeft = getSize(obj.getString("left").trim(), widthIfPercentage);
						}
					}
				} catch (JSONException e) {
					if (rhythmVideoAd != null) {
						rhythmVideoAd.reportException(e);
					}
				} catch (Exception e) {
					if (rhythmVideoAd != null) {
						rhythmVideoAd.reportException(e);
					}
				}
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(rhythmSkipView.width,
					rhythmSkipView.height);
			params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
			rhythmSkipView.webviewLinearLayout.setLayoutParams(params);
			rhythmSkipView.requestLayout();
		}
		return skipBarLayoutParams;
	}

	/**
	 * Same scheme as getSkipLayoutParams, but the whole timer size is subtracted: height 600 with
	 * timer height 100 gives 500, so "10%" from the top gives a margin of 50.
	 */
	private RelativeLayout.LayoutParams getTimerLayoutParams() {
		RelativeLayout.LayoutParams timerbarLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int width = layoutWidth;
		int height = layoutHeight;
		if (rhythmTimerView != null) {
			int heightIfPercentage = height - rhythmTimerView.getTimerHeight();
			int widthIfPercentage = width - rhythmTimerView.getTimerWidth();
			int marginTop = 0;
			int marginLeft = 0;
			int marginBottom = 0;
			int marginRight = 0;
			if (uiHashMap != null && uiHashMap.containsKey("countDownTimerPosition")) {
				try {
					String timerPosString = uiHashMap.get("countDownTimerPosition");
					if (!Util.isNull(timerPosString)) {
						JSONObject obj = new JSONObject(timerPosString);
						if (obj.has("top")) {
							timerbarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							marginTop = getSize(obj.getString("top").trim(), heightIfPercentage);
						} else if (obj.has("bottom")) {
							timerbarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							marginBottom = getSize(obj.getString("bottom").trim(), heightIfPercentage);
						}
						if (obj.has("right")) {
							timerbarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
							marginRight = getSize(obj.getString("right").trim(), widthIfPercentage);
						} else if (obj.has("left")) {
							timerbarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							marginLeft = getSize(obj.getString("left").trim(), widthIfPercentage);
						}
					}
				} catch (JSONException e) {
					if (rhythmVideoAd != null) {
						rhythmVideoAd.reportException(e);
					}
				} catch (Exception e) {
					if (rhythmVideoAd != null) {
						rhythmVideoAd.reportException(e);
					}
				}
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(rhythmTimerView.width,
					rhythmTimerView.height);
			params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
			rhythmTimerView.webviewLinearLayout.setLayoutParams(params);
			rhythmTimerView.requestLayout();
		}
		return timerbarLayoutParams;
	}

	/*
	 * Margin from a "px" value or a percentage of the given size
	 */
	private int getSize(String marginString, int sizeIfPercentage) {
		// Unlike getWidgetSize, a "px" value is used as raw pixels without dp conversion. A
		// percentage applies to the given size, and any unparseable value yields 0. marginString
		// must be non-null.
		int margin = 0;
		if (marginString.contains("px")) {
			String size = marginString.replace("px", "");
			if (!Util.isNull(size)) {
				try {
					margin = Integer.parseInt(size);
				} catch (Exception e) {
					if (rhythmVideoAd != null) {
						rhythmVideoAd.reportException(e, "marginString = " + size);
					}
				}
			}
		} else {
			String size = marginString.replace("%", "");
			if (!Util.isNull(size)) {
				double percentage = 0.0;
				try {
					percentage = Double.parseDouble(size);
				} catch (NumberFormatException e) {
					if (rhythmVideoAd != null) {
						rhythmVideoAd.reportException(e, "marginString = " + size);
					}
				}
				percentage /= 100.0;
				margin = (int) (sizeIfPercentage * percentage);
			}
		}
		return margin;
	}

	/*
	 * Check external url and event condition
	 */
	public boolean shouldStartLoadForRequestWithURL(String url) {
		// Returns whether the URL may be loaded as a landing page. tel, mailto and store links are
		// handed to other apps and return false; a null URL or scheme also returns false. If no
		// app can take a store link, true is returned so the landing page can try it.
		boolean isRequestAllowed = true;
		try {
			if (Util.isNull(url)) {
				return false;
			}
			RLog.d("============Checking clickthru url=========== " + url);
			RLog.d("============Checking clickthru scheme =========== "
					+ ClickHandler.getUriScheme(url));
			RLog.d("============Checking clickthru host=========== "
					+ ClickHandler.getHost(url));
			String uriScheme = ClickHandler.getUriScheme(url);
			if (Util.isNull(uriScheme)) {
				return false;
			}
			String host = ClickHandler.getHost(url);

			if (uriScheme.equals("tel")) {
				isRequestAllowed = false;
				Context context = this.context;
				Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				dispatchAdOpenedExternalApp();
			} else if (uriScheme.equals("mailto")) {
				isRequestAllowed = false;
				Context context = this.context;
				if (MailTo.isMailTo(url)) {

					MailTo mt = MailTo.parse(url);
					// Used only in the log message when no mail app is available.
					final String scheme = String.format("mailto:%s", url);

					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("plain/text");
					i.putExtra(Intent.EXTRA_EMAIL,
							new String[] { mt.getTo() });
					i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
					i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					try {
						context.startActivity(i);
					} catch (ActivityNotFoundException ex) {
						RLog.e("Sorry, mail is not enabled on this device =====" + scheme);
					}

				} else {
					RLog.e("Not a valid email =====" + url);
				}

				dispatchAdOpenedExternalApp();

			} else if (uriScheme.equals("market")
					|| ((host.equals("play.google.com") || host
							.equals("market.android.com")) && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)) {
				isRequestAllowed = false;
				try {
					this.context.startActivity(new Intent(
							Intent.ACTION_VIEW, Uri.parse(url)));
					dispatchAdOpenedExternalApp();
				} catch (ActivityNotFoundException anfe) {
					isRequestAllowed = true;
					if (rhythmVideoAd != null) {
						rhythmVideoAd.reportException(anfe);
					}
				}
			}
		} catch (Exception e) {
			if (rhythmVideoAd != null) {
				rhythmVideoAd.reportException(e);
			}
		}

		return isRequestAllowed;
	}

	/*
	 * Set mraid state property
	 */
	private void setAdType(String event_data) {
		// Only ever sets isDisplayAd to true, when adType equals "display" ignoring case; an
		// adDuration value is written into the ad configuration as "duration".
		Boolean _isDisplayAd = false;
		String param = ClickHandler.getQueryParameters(event_data,
				AD_TYPE);
		String adDuration = ClickHandler.getQueryParameters(event_data,
				RhythmConstants.AD_DURATION);
		if (!Util.isNull(param)) {
			if (param.equalsIgnoreCase(DISPLAY)) {
				isDisplayAd = true;
			}
		}
		if (!Util.isNull(adDuration)) {
			RLog.d("=================adDuration==" + adDuration);
			rhythmAdParameters.setConfigKeyValuePairs("duration", adDuration);
		}
	}

	/**
	 * Runs on the UI thread. The load timeout is cancelled, and timeOut is set true again only
	 * afterwards, so a task already running skips its stop. Because this already runs on the UI
	 * thread, each nested runOnUiThread call executes immediately in the order written: skip view,
	 * timer view, then AdLoaded.
	 */
	private void onAdLoaded(final String event_data) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			public void run() {
				try {
					setAdVolume();

					adHasTimerDuration = false;
					try {
						UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(
								event_data);
						String adDuration = sanitizer
								.getValue("adDuration");
						if (adDuration != null) {
							try {
								if (Integer.parseInt(adDuration) > 0) {
									adHasTimerDuration = true;
								}
							} catch (NumberFormatException e) {
								if (rhythmVideoAd != null) {
									rhythmVideoAd
											.reportException(
													e,
													"&Function=onAdLoaded&adDuration="
															+ adDuration);
								}
							}
						}
					} catch (Exception e) {
						if (rhythmVideoAd != null) {
							rhythmVideoAd.reportException(e);
						}
					}

					timeOut = false;
					dismissErrorTimer();
					timeOut = true;
					// Make the skip and timer views from the UI settings
					((Activity) getContext()).runOnUiThread(new CreateSkipViewTask(RhythmVideoAdInternal.this));
					((Activity) getContext()).runOnUiThread(new CreateTimerViewTask(RhythmVideoAdInternal.this));

					((Activity) getContext()).runOnUiThread(new Runnable() {
						public void run() {
							try {
								dispatchEventToPublisher(RhythmEvent.AdLoaded,
										event_data);
							} catch (Exception e) {
								if (rhythmVideoAd != null) {
									rhythmVideoAd.reportException(e);
								}
							}
						}
					});
				} catch (Exception e) {
					if (rhythmVideoAd != null) {
						rhythmVideoAd.reportException(e,
								"&Function=onAdLoaded");
					}
				}
			}
		});
	}

	/*
	 * Show the countdown timer bar if it is set visible
	 */
	final void setTimerVisibility() {
		// The bar is hidden first and shown again only while isCountDownTimerSetVisible is true,
		// so one call covers both directions.
		final Activity activity = (Activity) getContext();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {

					if (timerBar != null) {
						timerBar.setVisibility(View.GONE);
						if (isCountDownTimerSetVisible) {
							timerBar.setVisibility(View.VISIBLE);
						}
					}
				} catch (Exception e) {
					if (rhythmVideoAd != null) {
						rhythmVideoAd
								.reportException(e, "&Function=setTimerVisibility");
					}
				}
			}
		});

	}

	void fireImpression(String event_data) {
		// Dispatches AdImpression and fires the Impression and creativeView tracking only on the
		// first call.
		if (!isAdAckFired) {
			isAdAckFired = true;
			dispatchEventToPublisher(RhythmEvent.AdImpression,
					event_data);
			fireEvent("Impression");
			fireEvent("creativeView");
		}
	}

	/**
	 * The view tracking fires on the caller's thread on every call, but the UI work runs only when
	 * the state is not already playing. It sets playing, cancels the load timeout, fires the
	 * impression, repositions the bars, asks the creative for its skippable state, makes inline
	 * display ads unskippable, locks the current orientation and dispatches AdStarted.
	 */
	public void onAdStarted(final String event_data) {

		if (rhythmVideoAd != null) {
			rhythmVideoAd.fireTracking("view");
		}

		final Activity activity = (Activity) getContext();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					final Activity activity = (Activity) getContext();
					if (currentState != State.playing) {
						if (isDisplayAd) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									try {
										setViewableProperty(true);
									} catch (Exception e) {
										if (rhythmVideoAd != null) {
											rhythmVideoAd.reportException(e);
										}
									}
								}
							});
						}
						if (rhythmVideoAd != null) {
							rhythmVideoAd.resizeAdView();
						}
						currentState = State.playing;
						timeOut = false;
						dismissErrorTimer();
						fireImpression(event_data);

						resetTimerAndSkipPosition();
						injectJavaScriptWrapper(AD_SKIPPABLE);
						if (!isFullscreen) {
							if (isDisplayAd) {
								isSkippable = false;
							}
						}
						activity.runOnUiThread(new Runnable() {
							public void run() {
								try {
									RLog.d("================originalActivityOrientation " + activityOrientationBeforeAdOnscreen);
									Util.lockActivityOrientation(context, getActivityOrientation((Activity) context));

								} catch (Exception e) {
									if (rhythmVideoAd != null) {
										rhythmVideoAd.reportException(e);
									}
								}
							}
						});
						dispatchEventToPublisher(RhythmEvent.AdStarted,
								event_data);
					}
				} catch (Exception e) {
					if (rhythmVideoAd != null) {
						rhythmVideoAd.reportException(e,
								"&Function=onAdStarted");
					}
				}
			}
		});
	}

	/*
	 * Show skip only when it is time to show it, or close when expanded
	 */

	final void showSkip() {
		// The skip bar also serves as the close button for expanded display ads, hence the
		// showCloseOnExpand alternative.
		Activity activity = (Activity) getContext();
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (skipBar != null) {
						if ((isSkippable && isTimeToShowSkipButton)
								|| showCloseOnExpand) {
							skipBar.setVisibility(View.VISIBLE);
						} else {
							skipBar.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
					if (rhythmVideoAd != null) {
						rhythmVideoAd
								.reportException(e, "&Function=showSkip");
					}
				}
			}
		});

	}

	/*
	 * Show the skip button once the remaining time reaches the configured delay
	 */
	private void updateSkipButtonVisibility(String inputTimeString) {
		// Nan, inf, undefined, empty or null remaining times count as 15.0. The rounded remaining
		// time is compared with the video duration minus the configured delay term, and once it is
		// at or below that the button is shown. isTimeToShowSkipButton is never cleared here, and
		// any exception also shows the button.
		try {
			if (inputTimeString == null
					|| inputTimeString.trim().equals("")
					|| inputTimeString.equalsIgnoreCase("nan")
					|| inputTimeString
							.equalsIgnoreCase("inf")
					|| inputTimeString
							.equalsIgnoreCase("undefined")) {
				inputTimeString = "15.0";
			}

			String buttonDelayKey = "skipButtonDelaySeconds";
			if (isDisplayAd) {
				buttonDelayKey = "closeDisplayButtonDelaySeconds";
			}

			Integer videoDuration = Math
					.round(videoSession.duration / 1000);
			Double buttonDelay = 8.0;
			if (uiHashMap != null
					&& uiHashMap.containsKey(buttonDelayKey)) {
				String delay = uiHashMap.get(buttonDelayKey);
				try {
					buttonDelay = Double.parseDouble(delay);
				} catch (NumberFormatException e) {
					RLog.d("buttonDelayKey NumberFormatException: "
							+ e);
					buttonDelay = 8.0;
					if (rhythmVideoAd != null) {
						rhythmVideoAd.reportException(e,
								"vibrate duration = " + delay);
					}
				}
			}

			Integer timediff = (int) Math.round(buttonDelay / 1000);
			float f = 15;
			try {
				f = Float.parseFloat(inputTimeString);
			} catch (NumberFormatException e) {
				RLog.d("adRemainingInput NumberFormatException: "
						+ e);
				if (rhythmVideoAd != null) {
					rhythmVideoAd.reportException(e,
							"adRemainingInput = "
									+ inputTimeString);
				}
			}

			Integer adRemainingInput = Math.round(f);
			Integer remainingTime = videoDuration - timediff;
			if (adRemainingInput <= remainingTime) {
				isTimeToShowSkipButton = true;
				showSkip();
			}

		} catch (Exception e) {
			isTimeToShowSkipButton = true;
			showSkip();
			if (rhythmVideoAd != null) {
				rhythmVideoAd.reportException(e);
			}
		}
	}

	/**
	 * Methods called from page script; they run on a WebView background thread, not the UI thread,
	 * so view work is posted through runOnUiThread.
	 */
	public class WebAppInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void getAdSkippableState(String event_data) {
			try {
				RLog.d("=================getAdSkippableState==" + event_data);
				// Get ad skippable state
				final Boolean isAdSkippable = Util
						.parseBooleanValue(event_data);
				HashMap<String, String> params = new HashMap<String, String>();
				params.put(RhythmConstants.SKIPPABLE_BRIDGE_KEY, event_data);
				dispatchEventToPublisher(RhythmEvent.AdSkippableStateReturn,
						"sdk://customEvent"
								+ ClickHandler
										.getConvertedVpaidEventQueryString(params));
				if (isSkipButtonVisible()) {
					isSkippable = isAdSkippable;
				}
				showSkip();
			} catch (Exception e) {
				if (rhythmVideoAd != null) {
					rhythmVideoAd.reportException(e,
							"&Function=getAdSkippableState");
				}
			}
		}

		/**
		 * The first valid value is injected and the timer paused. Later values are compared with
		 * the previous one: "12.0" then "11.0" resumes and injects, while "11.0" twice pauses.
		 * Because previousTime starts null, the first call also resumes right after pausing.
		 * updateSkipButtonVisibility runs even for invalid values.
		 */
		@JavascriptInterface
		public void getAdRemainingTime(final String event_data) {
			RLog.d("=================getAdRemainingTime==" + event_data);
			((Activity) getContext()).runOnUiThread(new Runnable() {
				public void run() {
					try {
						/*
						 * Set remaining time
						 */
						if (event_data != null && !event_data.trim().equals("")
								&& !event_data.equalsIgnoreCase("nan")
								&& !event_data.equalsIgnoreCase("inf")
								&& !event_data.equalsIgnoreCase("undefined")) {
							if (rhythmTimerView != null) {
								if (isFirstTimeToGetTotalDuration) {
									/*
									 * injected first time at starting with total
									 * time
									 */
									rhythmTimerView.injectRemainingTime(event_data);
									rhythmTimerView.pauseTimer();
									isFirstTimeToGetTotalDuration = false;
								}

								/*
								 * A new time means the ad is counting down, so
								 * inject it and keep the timer running. The same
								 * time as last time means the ad is paused, so
								 * pause the timer.
								 */
								if (!event_data.trim().equals(previousTime)) {
									rhythmTimerView.resumeTimer();
									rhythmTimerView.injectRemainingTime(event_data);
								} else {
									rhythmTimerView.pauseTimer();
								}
								setTimerVisibility();
							}
							previousTime = event_data;
						}
						updateSkipButtonVisibility(event_data);
					} catch (Exception e) {
						if (rhythmVideoAd != null) {
							rhythmVideoAd.reportException(e,
									"&Function=getAdRemainingTime");
						}
					}
				}
			});
		}

		/*
		 * Heartbeat from the bridge
		 */
		@JavascriptInterface
		public void heartbeat(String event_data) {
			// A null argument throws and is reported; otherwise the parsed boolean tells
			// HeartBeatCheck whether the bridge answered.
			try {
				isBridgeAlive = Util.parseBooleanValue(event_data.trim());
				RLog.d(" =========== heart beat bridge call======= "
						+ isBridgeAlive);
			} catch (Exception e) {
				if (rhythmVideoAd != null) {
					rhythmVideoAd.reportException(e, "&Function=heartbeat");
				}
			}
		}

		@JavascriptInterface
		public void onBridgeCalls(String input) {
			try {
				RLog.d("=================onBridge calls==" + input);
				// Do not continue if error has been occurred
				if (currentState == State.error) {
					return;
				}

				handleClick(input);
			} catch (Exception e) {
				if (rhythmVideoAd != null) {
					rhythmVideoAd.reportException(e, "&Function=onBridgeCalls");
				}
			}
		}

		/**
		 * Stores the data, queues the display creative load on the UI thread, then finishes
		 * loading with the URL saved from the earlier onAdLoaded event.
		 */
		@JavascriptInterface
		public void getDisplayAdData(String data) {
			try {

				displayAdDataString = data;
				RLog.d(" =========== getDisplayAdData bridge call======= "
						+ data);
				// Load the display creative
				((Activity) getContext()).runOnUiThread(new LoadDisplayAdTask(RhythmVideoAdInternal.this));
				onAdLoaded(adLoadedUrl);
			} catch (Exception e) {
				if (rhythmVideoAd != null) {
					rhythmVideoAd.reportException(e,
							"&Function=getDisplayAdData");
				}
			}
		}

	}

	/*
	 * Take the skippable state as if the ad had reported it
	 */
	void skipButtonvisibilityCallWithValue(String event_data) {
		// Reuses the bridge handler so a native value takes the same path as one reported by the
		// creative.
		new WebAppInterface(context).getAdSkippableState(event_data);
	}

	/**
	 * Reads the close-button key for display ads and the skip-button key otherwise; true when the
	 * key is absent.
	 */
	boolean isSkipButtonVisible() {
		String buttonVisibleKey = "skipButtonVisible";
		if (isDisplayAd) {
			buttonVisibleKey = "closeDisplayButtonVisible";
		}
		Boolean buttonVisible = true;
		if (uiHashMap != null && uiHashMap.containsKey(buttonVisibleKey)) {
			buttonVisible = Util.parseBooleanValue(uiHashMap
					.get(buttonVisibleKey));
		}

		return buttonVisible;
	}

	/*
	 * Handle action clicked by user on the ad, parse each event and validate
	 * whether should allow or not
	 */

	public void handleClick(final String event_data) {
		// The event URL's host names the event type. Null data or an unknown type is ignored. For
		// display ads, tracking URLs stored for the host fire first when the scheme is mraid or
		// vpaid; the condition reduces to always or not yet fired.
		if (Util.isNull(event_data)) {
			return;
		}

		try {
			ClickHandler clickhandler = new ClickHandler();
			final ClickHandler.ClickEventType event = ClickHandler.getEventType(event_data);

			if (event == null) {
				return;
			}

			/*
			 * Tracked clicks that are allowed
			 */
			try {
				if (isDisplayAd && !Util.isNull(event_data)) {
					String eventData = ClickHandler.getUriScheme(event_data);
					String bridageCall = ClickHandler.getHost(event_data);
					if (displayEventTracking.containsKey(bridageCall)) {
						DisplayEventTracking displayTracking = displayEventTracking
								.get(bridageCall);
						if ((eventData.equalsIgnoreCase("mraid") || eventData
								.equalsIgnoreCase("vpaid"))
								&& (displayTracking.always || (!displayTracking.always &&
										!displayTracking.isFired))) {
							displayTracking.isFired = true;
							displayEventTracking.put(bridageCall, displayTracking);
							ArrayList<String> trackingUrls = displayTracking.urls;
							RLog.d("================trackDisplayEvents "
									+ bridageCall);
							executeUrl("AdClickThru",
									trackingUrls, null);
						}
					}
				}
			} catch (Exception e) {
				if (rhythmVideoAd != null) {
					rhythmVideoAd.reportException(e);
				}
			}

			switch (event) {
			case onAdLog: {
				RLog.d("onAdLog " + event_data);
				break;
			}
			// A cancelled request stops here without dispatching. Display ads first ask the page
			// for display data, and onAdLoaded then runs from getDisplayAdData.
			case onAdLoaded: {
				RLog.d("-----------AdLoaded: " + event_data);
				adLoadedUrl = event_data;

				/*
				 * Get ad type
				 */
				setAdType(event_data);
				if (rhythmVideoAd == null || rhythmVideoAd.mIsAdRequestCancelled) {
					RLog.d("============================== ad has been has been cancelled, so not dispatching AdLoaded Event");
					return;
				}

				RLog.d("=================isDisplayAd==" + isDisplayAd);
				if (isDisplayAd) {
					injectJavaScriptWrapper(GET_DISPLAY_DATA);
				} else {
					onAdLoaded(event_data);
				}
				break;
			}
			case onAdStarted: {

				RLog.d("-----------AdStarted: " + event_data);
				onAdStarted(event_data);
				break;
			}
			case onAdImpression: {
				final String url = event_data;
				RLog.d("-----------AdImpression: " + event_data);
				Activity activity = (Activity) getContext();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							fireImpression(url);
						} catch (Exception e) {
							if (rhythmVideoAd != null) {
								rhythmVideoAd.reportException(e,
										"&Function=onAdImpression");
							}
						}
					}
				});

				break;
			}
			// Fires start tracking and begins polling the remaining time once a second.
			case onAdVideoStart: {
				final String url = event_data;

				Activity activity = (Activity) getContext();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						fireEvent("start");
						startAdCountDownTimer();
						dispatchEventToPublisher(RhythmEvent.AdVideoStart, url);
					}
				});
				break;
			}
			// Cancels the resume watchdog and restarts the heartbeat; AdPlaying is dispatched only
			// while the state is playing.
			case onAdPlaying: {
				final String url = event_data;

				Activity activity = (Activity) getContext();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (currentState == State.playing) {
							dispatchEventToPublisher(RhythmEvent.AdPlaying, url);
						}
					}
				});
				stopAdRemainingcheckTimer();
				startHeartBeatTimer(heartbeatTimeout);
				break;
			}
			// Quartile and complete events are honoured only while playing, so any that arrive
			// after a pause, skip, stop or error are dropped.
			case onAdVideoFirstQuartile: {
				final String url = event_data;

				Activity activity = (Activity) getContext();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (currentState == State.playing) {
							fireEvent("firstQuartile");
							dispatchEventToPublisher(
									RhythmEvent.AdVideoFirstQuartile, url);
						}
					}
				});
				break;
			}
			case onAdVideoMidpoint: {
				final String url = event_data;

				Activity activity = (Activity) getContext();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (currentState == State.playing) {
							fireEvent("midpoint");
							dispatchEventToPublisher(RhythmEvent.AdVideoMidpoint,
									url);
						}
					}
				});
				break;
			}
			case onAdVideoThirdQuartile: {
				final String url = event_data;

				Activity activity = (Activity) getContext();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (currentState == State.playing) {
							fireEvent("thirdQuartile");
							dispatchEventToPublisher(
									RhythmEvent.AdVideoThirdQuartile, url);
						}
					}
				});

				break;
			}
			case onAdVideoComplete: {
				final String url = event_data;

				Activity activity = (Activity) getContext();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (currentState == State.playing) {
							fireEvent("complete");
							dispatchEventToPublisher(RhythmEvent.AdVideoComplete,
									url);
						}
					}
				});

				break;
			}
			// The code comes from the errorCode query and defaults to AD_ERROR, and stopAd reports
			// it. The busy state is cleared except for no-ad, server-error and timeout codes, and
			// also not when the raw code is null, since the local value is checked rather than the
			// defaulted field.
			case onAdError: {
				RLog.d("-----------AdError: " + event_data);
				vpaidErrorUrl = event_data;

				String error_code = ClickHandler.getQueryParameters(
						event_data, "errorCode");
				this.error_code = error_code;
				this.error_extrainfo = new HashMap<String, String>();
				this.error_extrainfo.put("Reason", "onAdError");
				this.error_extrainfo.put("url", event_data);
				this.error_extrainfo.put("Function", "handleClick");
				final HashMap<String, String> extraInfo = this.error_extrainfo;

				try {
					currentState = State.error;
					errorHashmap = ClickHandler.getVpaidEventParams(event_data);
					if (Util.isNull(this.error_code)) {
						this.error_code = NoAdReason.AD_ERROR.toString();
					}
					this.error_extrainfo = extraInfo;
					RLog.d("onError: " + event_data);
					stopAd("");
				} catch (Exception e1) {
					if (rhythmVideoAd != null) {
						rhythmVideoAd.reportException(e1);
					}
				}
				/**
				 * Reset busy state
				 */
				if (rhythmVideoAd != null) {
					if (error_code != null && !error_code.trim().equals(NoAdReason.NO_AD.toString())
							&& !error_code.trim().equals(NoAdReason.AD_SERVER_ERROR.toString())
							&& !error_code.trim().equals(NoAdReason.ERROR_TIMEOUT.toString())) {
						RLog.d("-----------Ad error, reset busy state: " + error_code + ", " + event_data);
						rhythmVideoAd.clearBusyState();
					} else {
						RLog.d("-----------Ad error but do not reset busy state: " + error_code);
					}
				}
				break;
			}
			// The creative stopped itself; the view comes down and the busy state is cleared.
			case onAdStopped: {
				RLog.d("-----------AdStopped");
				stopAd(event_data);
				/**
				 * Reset busy state
				 */
				if (rhythmVideoAd != null) {
					rhythmVideoAd.clearBusyState();
				}
				break;
			}
			// Stops the heartbeat while the click is handled. The landing URL is taken only when
			// playerHandles is true or the ad is display; otherwise it stays empty and
			// onAdClickThru just pauses and fires click tracking, which doNotTrack suppresses.
			case open:
			case onAdClickThru: {
				stopHeartBeatTimer();
				String doNotTrackString = ClickHandler.getQueryParameters(
						event_data, "doNotTrack");
				RLog.d("==================== doNotTrackString " + doNotTrackString);

				boolean doNotTrack = false;
				if (!Util.isNull(doNotTrackString)) {
					doNotTrack = Util.parseBooleanValue(doNotTrackString);
				}
				dispatchAdClickThru(event_data);
				String url = "";
				String eventData = ClickHandler.getQueryParameters(event_data,
						"playerHandles");
				boolean playerHandles = false;
				if (!Util.isNull(eventData)) {
					playerHandles = Util.parseBooleanValue(eventData);
				}

				if (playerHandles || isDisplayAd) {
					url = ClickHandler.getQueryParameters(event_data,
							"url");
				}
				RLog.d("==================== landing page url " + url);
				onAdClickThru(url, doNotTrack);
				break;
			}
			case onAdPaused: {
				stopHeartBeatTimer();
				pause(event_data);
				break;
			}
			// dur is in seconds and multiplied by 1000, so "0.5" vibrates for 500 ms; an
			// unparseable value keeps the preset 4.0. Vibration needs both the VIBRATE permission
			// and vibrator hardware.
			case onAdExtVibrate: {
				RLog.d("==================== vibrate duration String " + ClickHandler.getQueryParameters(event_data, "dur"));
				trackExtVpaidEvent(event.toString(), event_data);
				Double duration = 4.0;
				String buttonDelay = ClickHandler.getQueryParameters(event_data,
						"dur");
				try {
					duration = Double.parseDouble(buttonDelay) * 1000;
				} catch (NumberFormatException e) {
					if (rhythmVideoAd != null) {
						rhythmVideoAd.reportException(e, "vibrate duration = " + buttonDelay);
					}
				}
				boolean hasVibratePermission = false;
				PackageManager pm = this.context.getPackageManager();
				int hasPerm = pm.checkPermission(android.Manifest.permission.VIBRATE,
						this.context.getPackageName());
				if (hasPerm == PackageManager.PERMISSION_GRANTED) {
					hasVibratePermission = true;
				}
				if (hasVibratePermission) {
					vibrator = (Vibrator) this.context
							.getSystemService(Context.VIBRATOR_SERVICE);
					hasVibratePermission = vibrator.hasVibrator();
				}
				if (hasVibratePermission && vibrator != null) {
					RLog.d("================VIBRATE long" + duration.longValue());
					vibrator.vibrate(duration.longValue());
				}

				break;
			}
			// Re-seeds the countdown with the new duration before forwarding the event.
			case onAdDurationChange: {
				final String duration = ClickHandler.getQueryParameters(event_data, "duration");
				((Activity) getContext()).runOnUiThread(new Runnable() {
					public void run() {
						try {
							if (rhythmTimerView != null && !Util.isNull(duration)) {
								rhythmTimerView.injectRemainingTime(duration);
							}
							dispatchEventToPublisher(RhythmEvent.AdDurationChange, event_data);
						} catch (Exception e) {
							if (rhythmVideoAd != null) {
								rhythmVideoAd.reportException(e);
							}
						}
					}
				});
				break;
			}
			case onAdRemainingTimeChange: {
				dispatchEventToPublisher(RhythmEvent.AdRemainingTimeChange, event_data);
				break;
			}
			// The creative's skippable value is adopted only when the settings allow the button to
			// be visible, but the event is forwarded either way.
			case onAdSkippableStateChange: {
				RLog.d("=================onAdSkippableStateChange==" + event_data);

				final String skippable = ClickHandler.getQueryParameters(event_data,
						RhythmConstants.SKIPPABLE_BRIDGE_KEY);

				if (isSkipButtonVisible()) {
					isSkippable = Util.parseBooleanValue(skippable);
					showSkip();
				}
				dispatchEventToPublisher(
						RhythmEvent.AdSkippableStateChange, event_data);
				break;
			}
			// Back press skips only when the skip bar is showing, the ad is skippable and back
			// presses are allowed.
			case onDeviceBackButtonPressed: {
				if (skipBar != null && skipBar.getVisibility() == View.VISIBLE && isSkippable
						&& allowBackButtonPress) {
					dispatchEventToPublisher(RhythmEvent.DeviceBackButtonPressed,
							ON_DEVICE_BACK_BUTTON_PRESSED);
					skipAd("");
				}
				break;
			}
			// Only a visible timer can be switched: once visibility is set false, this branch
			// never reads it again.
			case onAdExtCountDownTimerVisible: {
				trackExtVpaidEvent(event.toString(), event_data);
				try {
					RLog.d("=================onAdExtCountDownTimerVisible==" + event_data);
					if (isCountDownTimerSetVisible) {
						String visibility = ClickHandler.getQueryParameters(
								event_data, "visibility");
						isCountDownTimerSetVisible = Boolean
								.parseBoolean(visibility);
						setTimerVisibility();
					}
				} catch (Exception e) {
					if (rhythmVideoAd != null) {
						rhythmVideoAd.reportException(e);
					}
				}
				break;
			}
			case onAdSizeChange: {

				RLog.d("=================onAdSizeChange==" + event_data);

				if (rhythmVideoAd != null) {
					rhythmVideoAd.resizeAdView();
				}
				break;
			}
			// keys is a comma list; each key is looked up in mapUrlRequests JSON such as
			// {"k":["from","to"]}. After mapping, any webview request whose URL contains "from" is
			// served from "to" by getWebResourceResponse.
			case onAdExtMapURLRequest: {
				trackExtVpaidEvent(event.toString(), event_data);

				String eventData = ClickHandler.getQueryParameters(event_data,
						"keys").trim();
				RLog.d("=================onAdExtMapURLRequest==" + eventData);
				for (String mapUrlKey : eventData.split(",")) {
					if (uiHashMap != null
							&& uiHashMap
									.containsKey("mapUrlRequests")) {
						try {
							String mapUrlsJson = uiHashMap
									.get("mapUrlRequests");
							if (!Util.isNull(mapUrlsJson)) {
								JSONObject map = new JSONObject(mapUrlsJson);
								if (Util.jsonHasArray(map, mapUrlKey)) {
									JSONArray array = map.getJSONArray(mapUrlKey);
									String mapFromUrl = array.getString(0).trim();
									String mapToUrl = array.getString(1).trim();
									synchronized (urlMapRequestKeys) {
										urlMapRequestKeys.put(mapFromUrl, mapToUrl);
									}
								}
							}
						} catch (JSONException e1) {
							RLog.d("addMapRequestUrl JSONException: " + e1);
							if (rhythmVideoAd != null) {
								rhythmVideoAd.reportException(e1);
							}
						}
					}
					RLog.d("====================MapUrl "
							+ urlMapRequestKeys.toString());
				}
				break;
			}
			// Removes the mapping whose first array entry matches, for each listed key.
			case onAdExtUnMapURLRequest: {
				trackExtVpaidEvent(event.toString(), event_data);

				String eventData = ClickHandler.getQueryParameters(event_data,
						"keys").trim();
				for (String unMapUrlKey : eventData.split(",")) {
					if (uiHashMap != null
							&& uiHashMap
									.containsKey("mapUrlRequests")) {
						try {
							String mapUrlsJson = uiHashMap
									.get("mapUrlRequests");
							if (!Util.isNull(mapUrlsJson)) {
								JSONObject map = new JSONObject(mapUrlsJson);
								if (Util.jsonHasArray(map, unMapUrlKey)) {
									JSONArray array = map.getJSONArray(unMapUrlKey);
									if (array.length() > 0) {
										String mapFromUrl = array.getString(0)
												.trim();
										synchronized (urlMapRequestKeys) {
											urlMapRequestKeys.remove(mapFromUrl);
										}
									}

								}
							}
						} catch (JSONException e1) {
							RLog.d("removeMapRequestUrl JSONException: " + e1);
							if (rhythmVideoAd != null) {
								rhythmVideoAd.reportException(e1);
							}
						}
					}
					RLog.d("====================UnMapUrl "
							+ urlMapRequestKeys.toString());
				}
				break;
			}
			// Commas become semicolons so several recipients, for example "111,222", reach the SMS
			// app as "111;222".
			case onAdExtTapToSMS: {
				Context context = this.context;
				String to = ClickHandler.getQueryParameters(event_data, "to").replace(",", ";");
				String message = ClickHandler.getQueryParameters(event_data, "message");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				try {
					intent.setData(Uri.parse("smsto:"));
					intent.setType("vnd.android-dir/mms-sms");
					intent.putExtra("address", to);
					intent.putExtra("sms_body", message);
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					RLog.e("SMS faild, please try again later." + event_data);
				}
				trackExtVpaidEvent(event.toString(), event_data);
				break;
			}
			// Skips only if not already skipped, but clears the busy state in both cases.
			case onAdSkipped: {
				if (currentState != State.skipped) {
					skipAd(event_data);
				}
				/**
				 * Reset busy state
				 */
				if (rhythmVideoAd != null) {
					rhythmVideoAd.clearBusyState();
				}
				break;
			}
			// MRAID close collapses an expanded or resized ad; from the default state it ends the
			// ad.
			case close: {

				if (displayState == DisplayState.EXPANDED || displayState == DisplayState.RESIZED) {

					unExpandView(event_data);
				} else {
					onAdClose(event_data);
				}
				break;
			}
			case onAdUserClose: {

				userClose();
				break;
			}
			// Sends a single URL, with the headers registered under trackingKey when one is given.
			case onAdExtFireTrackingUrl: {
				RLog.d("=================onAdExtFireTrackingUrl==" + event_data);
				String eventData = ClickHandler.getQueryParameters(event_data,
						"url");
				String eventExtensionKey = ClickHandler.getQueryParameters(
						event_data, "trackingKey");
				HashMap<String, Headers> trackingHeaders = new HashMap<String, Headers>();
				if (!Util.isNull(eventData)) {
					if (!Util.isNull(eventExtensionKey)) {
						trackingHeaders = getVastTrackingHeaders(eventExtensionKey);
					}

					List<String> trackingUrls = new ArrayList<String>();
					eventData = eventData.trim();
					if (!Util.isNull(eventData)) {
						trackingUrls.add(eventData);
						executeUrl(eventExtensionKey, trackingUrls, trackingHeaders);
					}
				}
				trackExtVpaidEvent(event.toString(), event_data);
				break;
			}
			// For fullscreen ads whose button may be visible, customClose "false" keeps the native
			// skip; any other value hides it.
			case useCustomClose: {
				if (isSkipButtonVisible() && isFullscreen) {
					String allowCustomClose = ClickHandler.getQueryParameters(
							event_data, CUSTOM_CLOSE_KEY);
					isSkippable = allowCustomClose.equals("false");
				}
				showSkip();
				break;
			}
			// Expand and resize are honoured only from the default state.
			case expand: {
				if (displayState == DisplayState.DEFAULT) {
					((Activity) getContext()).runOnUiThread(new Runnable() {
						public void run() {
							try {
								expandView(event_data);
							} catch (Exception e) {
								if (rhythmVideoAd != null) {
									rhythmVideoAd.reportException(e);
								}
							}
						}
					});
				}
				break;
			}
			case resize: {
				if (displayState == DisplayState.DEFAULT) {
					((Activity) getContext()).runOnUiThread(new Runnable() {
						public void run() {
							try {
								resizeView(event_data);
							} catch (Exception e) {
								if (rhythmVideoAd != null) {
									rhythmVideoAd.reportException(e);
								}
							}
						}
					});
				}
				break;
			}
			/*
			 * MRAID exit
			 */
			case playVideo: {
				// Pauses the ad and opens the URL in the ad activity; ActivityIPCHelper passes
				// this view to it by key.
				pauseAd();
				final Intent intent = new Intent(this.context,
						BrameNoAdActivity.class);
				intent.putExtra("url", event_data);
				intent.putExtra("activityType", 3);
				intent.putExtra("ipckey",
						ActivityIPCHelper.putParams(this));
				getContext().startActivity(intent);
				break;
			}
			case setOrientationProperties: {
				setOrientationProperties(event_data);
				break;
			}
			// The media URL is URL-encoded before it is embedded in the MediaFile tracking
			// parameters, then cleared.
			case onAdMediaFile: {
				mediaUrl = ClickHandler.getQueryParameters(event_data, "mediaUrl");
				try {
					mediaUrl = URLEncoder.encode(mediaUrl, "UTF-8");
				} catch (Exception e) {
					if (rhythmVideoAd != null) {
						rhythmVideoAd.reportException(e);
					}
				}
				try {
					HashMap<String, String> reqMap = new HashMap<String, String>();
					reqMap.put("vpaidEventParameters", "event=MediaFile&MediaFile=" + mediaUrl);
					rhythmVideoAd.fireTracking("MediaFile", reqMap);
				} catch (Exception e) {
					if (rhythmVideoAd != null) {
						rhythmVideoAd.reportException(e);
					}
				}
				mediaUrl = null;
				break;
			}
			// Pushes the current state and default geometry to the page.
			case available: {
				Activity activity = (Activity) getContext();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							/*
							 * readyState property will get updated once
							 * setDisplayState method is called
							 */
							setDisplayState(getProperties());
						} catch (Exception e) {
							if (rhythmVideoAd != null) {
								rhythmVideoAd.reportException(e);
							}
						}
					}

				});

				break;
			}
			default:
				break;
			}
		} catch (Exception e) {
			if (rhythmVideoAd != null) {
				rhythmVideoAd.reportException(e);
			}
		}
	}

	void resizeView(String event_data) {
		// Shows the close button and records the default geometry before resizing. displayState is
		// set to RESIZED before resize runs, and AdExpanded is dispatched just as for expand.
		showCloseOnExpand = true;
		showSkip();
		setWebViewDefaults();
		if (rhythmExpandView != null) {
			rhythmExpandView.cleanUp();
			rhythmExpandView = null;
		}
		rhythmExpandView = new RhythmExpandView(event_data, this);
		displayState = DisplayState.RESIZED;
		rhythmExpandView.resize(context, event_data);
		dispatchEventToPublisher(RhythmEvent.AdExpanded, event_data);
		setVideoActivityBackground(Color.TRANSPARENT);
	}

	void expandView(String event_data) {
		// useCustomClose "false" shows the native close, any other value hides it, and absent
		// shows it. The orientation is saved before displayState becomes EXPANDED, because
		// setOriginalActivityOrientation skips saving while expanded; forceOrientation runs
		// afterwards because it acts only on an expanded or fullscreen ad.
		String useCustomClose = ClickHandler.getQueryParameters(event_data, "useCustomClose");
		showCloseOnExpand = true;
		if (!Util.isNull(useCustomClose)) {
			showCloseOnExpand = useCustomClose.equals("false");
		}
		RLog.d("================showCloseOnExpand " + showCloseOnExpand);
		showSkip();
		setWebViewDefaults();
		setOriginalActivityOrientation();
		displayState = DisplayState.EXPANDED;
		forceOrientation();
		if (rhythmExpandView != null) {
			rhythmExpandView.cleanUp();
			rhythmExpandView = null;
		}
		rhythmExpandView = new RhythmExpandView(event_data, this);
		rhythmExpandView.expand();
		dispatchEventToPublisher(RhythmEvent.AdExpanded, event_data);
		setVideoActivityBackground(Color.TRANSPARENT);
	}

	/**
	 * Always pauses and, unless doNotTrack, fires ClickTracking. A landing page opens only for a
	 * valid URL that shouldStartLoadForRequestWithURL allows, shortly after a real tap: a tap at
	 * 10000 ms and a click at 10400 ms are 400 ms apart, under the default 1000, so it opens,
	 * while a click with no prior tap never does.
	 */
	private void onAdClickThru(final String url, final boolean doNotTrack) {
		pause("");
		((Activity) getContext()).runOnUiThread(new Runnable() {
			public void run() {
				try {
					RLog.d("==================== doNotTrack boolean "
							+ doNotTrack);
					if (!doNotTrack) {
						fireEvent("ClickTracking");
					}
				} catch (Exception e) {
					if (rhythmVideoAd != null) {
						rhythmVideoAd
								.reportException(e,
										"&Function=onAdClickThru");
					}
				}
			}
		});

		// Allow event only if host and scheme is allowed
		try {
			if (!Util.isNull(url) && !url.equalsIgnoreCase("undefined")) {
				if (shouldStartLoadForRequestWithURL(url)) {
					Calendar calander = Calendar.getInstance();
					long mCurrentTapTime = calander.getTimeInMillis();
					long tapTimeInterval = 1000; // 1 sec
					if (rhythmAdParameters.tapExpireTime > 0) {
						tapTimeInterval = rhythmAdParameters.tapExpireTime;
					}
					// Open the landing page only shortly after a user tap
					if (mLastTapTime > 0
							&& (mCurrentTapTime - mLastTapTime) < tapTimeInterval) {
						Intent intent = new Intent(context,
								BrameNoAdActivity.class);
						if (!isLandingPageOpen) {
							try {
								isLandingPageOpen = true;
								intent.putExtra("activityType", 2);
								intent.putExtra("url", url);
								intent.putExtra("ipckey",
										ActivityIPCHelper.putParams(this));
								getContext().startActivity(intent);
								dispatchEventToPublisher(
										RhythmEvent.AdOpenedLandingPage,
										"sdk://customEvent");
							} catch (Exception e) {
								if (rhythmVideoAd != null) {
									rhythmVideoAd.reportException(e);
								}
							}
						}
					}

				}
			}
		} catch (Exception e) {
			if (rhythmVideoAd != null) {
				rhythmVideoAd.reportException(e);
			}
		}

	}

	/**
	 * Dispatched after handing a URL to the dialer, mail or store app.
	 */
	private void dispatchAdOpenedExternalApp() {
		dispatchEventToPublisher(RhythmEvent.AdOpenedExternalApp,
				"sdk://customEvent");
	}

	private void dispatchAdClickThru(String event_data) {
		dispatchEventToPublisher(RhythmEvent.AdClickThru, event_data);
	}

	/**
	 * MRAID placement states; the lower-cased name is sent to the page as the state value.
	 */
	enum DisplayState {
		EXPANDED, DEFAULT, RESIZED
	}

	/**
	 * Relocks the orientation saved before expanding, and if the activity then reports a different
	 * one and no fullscreen lock applies, relocks to that. displayState becomes DEFAULT before
	 * setDisplayState, so the page receives 'default' with the default coordinates.
	 */
	private void unExpandView(final String event_data) {

		((Activity) getContext()).runOnUiThread(new Runnable() {
			public void run() {
				try {

					if (rhythmExpandView != null) {
						if (displayState != DisplayState.DEFAULT) {

							RLog.d("================originalActivityOrientation on collapse " + activityOrientation);
							Util.lockActivityOrientation(getActivity(), activityOrientation);

							int actOrientOnCollapse = Util.getActivityOrientation(getActivity());
							if (actOrientOnCollapse != activityOrientation && !isOrientationAppliedToFullscreen) {
								RLog.d("================maifestOrientation on collapse " + actOrientOnCollapse);
								Util.lockActivityOrientation(getActivity(), actOrientOnCollapse);
							}

							showCloseOnExpand = false;
							showSkip();
							displayState = DisplayState.DEFAULT;
							rhythmExpandView.collapse(Util.convertDpToPixels(
									defaultWidth, context), Util
									.convertDpToPixels(defaultHeight, context));
							dispatchEventToPublisher(
									RhythmEvent.AdUnExpanded, event_data);
							setDisplayState(getProperties());
							setVideoActivityBackground(Color.BLACK);

						}
					}
				} catch (Exception e) {
					if (rhythmVideoAd != null) {
						rhythmVideoAd
								.reportException(e, "&Function=unExpandView");
					}
				}
			}
		});

	}

	/**
	 * The state is set first so an onAdSkipped echo from the creative does not skip again. Display
	 * ads collapse and close as a user close; video ads fire skip tracking, inject the skip script
	 * and stop after a delay.
	 */
	public final void skipAd(String event_data) {
		currentState = State.skipped;
		if (isDisplayAd) {
			removeExpandedViewBeforeAdClose();
			userClose();
		} else {
			fireEvent("skip");
			injectJavaScriptWrapper(SKIP_AD);
			dispatchEventToPublisher(RhythmEvent.AdSkipped, event_data);
			stopAdAfterInterval();
		}
	}

	/*
	 * Stopping ad
	 */

	public final void stop() {
		// Does nothing once stopped. No script is injected after an error, and display ads receive
		// viewable false instead of the stop script. The state is not changed here; stopAd later
		// sets stopped.
		if (currentState != State.stopped) {

			if (vibrator != null) {
				vibrator.cancel();
			}

			if (currentState != State.error && !stopInjected) {
				stopInjected = true;
				String stopAdJs = STOP_AD;
				if (isDisplayAd) {
					removeExpandedViewBeforeAdClose();
					stopAdJs = String.format(MRAID_VIEWABLE, false);
				}

				injectJavaScriptWrapper(stopAdJs);
			}

			stopAdAfterInterval();

			/**
			 * Reset busy state
			 */
			if (rhythmVideoAd != null) {
				rhythmVideoAd.clearBusyState();
			}
		}
	}

	/**
	 * Collapses an expanded or resized display ad before it closes.
	 */
	void removeExpandedViewBeforeAdClose() {
		if (displayState != DisplayState.DEFAULT) {
			unExpandView("");
		}
	}

	/**
	 * Sleeps on a separate thread so the injected script can run first; stopAd then posts its work
	 * back to the UI thread.
	 */
	private void stopAdAfterInterval() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(STOP_AD_INTERVAL);
					stopAd("");
				} catch (Exception e) {
					if (rhythmVideoAd != null) {
						rhythmVideoAd
								.reportException(e,
										"&Function=stopAd");
					}
				}
			}
		});
		thread.start();
	}

	/*
	 * Stopping ad
	 */
	final void stopAd(String event_data) {
		// On error, unless the request was cancelled, Error tracking fires except for NO_AD, and
		// errorCode plus URL-encoded extra info are sent with AdError. Otherwise, if start was
		// injected and the ad is not yet stopped, it is marked stopped and AdStopped is sent; in
		// any other case nothing happens.
		final String a_data = event_data;
		((Activity) getContext()).runOnUiThread(new Runnable() {
			public void run() {

				try {
					timeOut = false;

					/*
					 * If error or busy.
					 */
					if (currentState == State.error && rhythmVideoAd != null
							&& !rhythmVideoAd.mIsAdRequestCancelled) {

						if (!error_code.trim().equals(NoAdReason.NO_AD.toString())) {
							fireEvent("Error");
						}
						try {
							if (errorHashmap == null || errorHashmap.isEmpty()) {
								errorHashmap = new HashMap<String, String>();
							}
							/**
							 * Put errorCode in errorHashmap
							 */
							errorHashmap.put("errorCode", error_code);
							/**
							 * Put extra info
							 */
							if (error_extrainfo != null) {
								for (String key : error_extrainfo.keySet()) {
									errorHashmap.put(key, BrameNoAd.URLEncodeWithoutReport(error_extrainfo.get(key)));
								}
							}

							String queryEvent = "sdk://customEvent" + ClickHandler.getConvertedVpaidEventQueryString(errorHashmap);
							bringDownAdView(RhythmEvent.AdError, queryEvent);
						} catch (Exception e) {
							if (rhythmVideoAd != null) {
								rhythmVideoAd.reportException(e);
							}
						}
					} else if (currentState != State.stopped
							&& startAdInjected) {
						currentState = State.stopped;
						bringDownAdView(RhythmEvent.AdStopped, a_data);
					}
				} catch (Exception e) {
					if (rhythmVideoAd != null) {
						rhythmVideoAd.reportException(e,
								"&Function=stopAd");
					}
				}
			}
		});
	}

	/**
	 * Cancels all four timers and gives up audio focus.
	 */
	private void stopAllTimers() {
		try {
			if (rhythmVideoAd != null) {
				rhythmVideoAd.removeLayoutObserver();
			}
			stopAdCountDownTimer();
			stopHeartBeatTimer();
			dismissErrorTimer();
			stopAdRemainingcheckTimer();
			try {
				AudioManager audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
				if (audioManager != null) {
					audioManager.abandonAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
						@Override
						public void onAudioFocusChange(int focusChange) {
							RLog.d("Focus loosed, abandon audio focus!");
						}
					});
				}
			} catch (Exception e) {
				if (rhythmVideoAd != null) {
					rhythmVideoAd.reportException(e);
				}
			}
		} catch (Exception e) {
			if (rhythmVideoAd != null) {
				rhythmVideoAd.reportException(e);
			}
		}
	}

	/**
	 * Order matters: track the event, restore orientation, stop timers and location updates, then
	 * detach. isNoAd is set only for a NO_AD error when another mediation source remains. The
	 * event goes through the activity listener when one exists, otherwise it is dispatched
	 * directly.
	 */
	private void bringDownAdView(final RhythmEvent event, String eventData) {

		/**
		 * Remember to remove layout listener when the Ad view is to be
		 * destroyed
		 */
		if (rhythmVideoAd != null) {
			rhythmVideoAd.removeLayoutObserver();
		}
		trackVpaidEvent(event.name(), eventData);
		try {
			Util.lockActivityOrientation(context, activityOrientationBeforeAdOnscreen);
			Util.lockActivityOrientation(context, Util.getActivityOrientation((Activity) context));
		} catch (Exception e) {
			if (rhythmVideoAd != null) {
				rhythmVideoAd.reportException(e);
			}
		}
		stopAllTimers();
		if (rhythmVideoAd != null) {
			rhythmVideoAd.stopLocationUpdates();
			BrameNoAd ad = rhythmVideoAd;
			HashMap<String, String> vpaidEventParams = ClickHandler.getVpaidEventParams(eventData);
			if (ad.rhythmVideoAdInternal != null) {
				ad.isNoAd = ad.isNextMediationAvailable(ad.mediationIndex)
						&& event == RhythmEvent.AdError && vpaidEventParams.containsKey("errorCode")
						&& vpaidEventParams.get("errorCode").equals(NoAdReason.NO_AD.name());
				ad.removeLayoutObserver();
				ad.rhythmEventInfo = vpaidEventParams;
				ad.event = event;
				ad.removeAllViews();
				ad.globalLayoutListener = null;
				ad.rhythmVideoAdInternal.destroyWebView();
				ad.rhythmVideoAdInternal = null;
				if (ad.videoAdActivityListener != null) {
					ad.videoAdActivityListener.closeActivity();
				} else {
					ad.dispatchEvent(event, vpaidEventParams);
				}
			}
			if (Util.parseBooleanValue(ad.getValueFromConfig(RhythmConstants.BYPASS_PROXY))) {
				ProxySettings.restoreProxy(ad.context, ad);
			}
		}
	}

	/*
	 * Clean webview.
	 */

	public final void destroyWebView() {
		// Releases the observer, timers and all three webviews, so none of them can call back into
		// this view afterwards.
		RLog.d("*******************Webview destroyed ***********");
		try {
			if (mSettingsContentObserver != null) {
				context.getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
				mSettingsContentObserver = null;
			}
		} catch (Exception e) {
			try {
				if (rhythmVideoAd != null) {
					rhythmVideoAd.reportException(e);
				}
			} catch (Exception e1) {
				if (rhythmVideoAd != null) {
					rhythmVideoAd.reportException(e1);
				}
			}

		}
		stopAllTimers();
		Util.cleanWebView(rhythmVpaidAdView);
		rhythmVpaidAdView = null;
		if (rhythmSkipView != null) {
			Util.cleanWebView(rhythmSkipView.webview);
			rhythmSkipView.webview = null;
			rhythmSkipView = null;
		}

		if (rhythmTimerView != null) {
			Util.cleanWebView(rhythmTimerView.webView);
			rhythmTimerView.webView = null;
			rhythmTimerView = null;
		}

		if (rhythmExpandView != null) {
			rhythmExpandView.cleanUp();
			rhythmExpandView = null;
		}

		skipBar = null;
		timerBar = null;
	}

	/**
	 * Pauses only while playing.
	 */
	public final void pauseAd() {
		if (currentState != State.paused && currentState != State.stopped
				&& currentState == State.playing) {
			pause(null);
		}
	}

	/**
	 * For example, true gives "mraid.internal.setProperties({viewable: true});".
	 */
	void setViewableProperty(boolean viewableValue) {
		String event_data = String.format(MRAID_VIEWABLE, viewableValue);
		RLog.d("*******************set Viewable  ***********" + event_data);
		injectJavaScriptWrapper(event_data);
	}

	/**
	 * Acts only while playing, and sets the resume deadline. Display ads are marked not viewable
	 * and paused without a publisher event; video ads also stop the resume watchdog, dispatch
	 * AdPaused and fire pause tracking.
	 */
	private void pause(String event_data) {
		if (currentState != State.paused && currentState != State.stopped
				&& currentState == State.playing) {
			adResumeTimeOut = (int) Calendar.getInstance()
					.getTimeInMillis()
					+ (int) adResumeTimeoutMillis;

			RLog.d("================setAdResumeTimeOut on pause "
					+ adResumeTimeOut);
			if (isDisplayAd) {
				currentState = State.paused;
				setViewableProperty(false);
				injectJavaScriptWrapper(PAUSE_AD);
				if (rhythmTimerView != null) {
					rhythmTimerView.pauseTimer();
				}
			} else {
				stopAdRemainingcheckTimer();
				currentState = State.paused;
				injectJavaScriptWrapper(PAUSE_AD);
				if (rhythmTimerView != null) {
					rhythmTimerView.pauseTimer();
				}
				final String eventData = event_data;
				((Activity) getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dispatchEventToPublisher(RhythmEvent.AdPaused,
								eventData);
						fireEvent("pause");
					}
				});
			}
		}

	}

	/**
	 * Reports a closed landing page, then acts only on a paused ad with resumeAd set: past the
	 * deadline the ad is stopped. Display ads return to playing and viewable; video ads get the
	 * resume script and a watchdog that stops the ad unless onAdPlaying arrives first.
	 */
	public final void resume() {
		RLog.d("====================Resume play " + resumeAd);
		if (isLandingPageOpen) {
			dispatchEventToPublisher(RhythmEvent.AdClosedLandingPage,
					"sdk://customEvent");
		}
		isLandingPageOpen = false;

		if (currentState == State.paused && resumeAd) {
			int currentTimeMillis = (int) Calendar.getInstance()
					.getTimeInMillis();

			boolean isTimeOutOnResume = currentTimeMillis >= adResumeTimeOut;
			if (isTimeOutOnResume) {
				RLog.d(" timeout on resume , so Taking ad down ");
				stop();
			} else {
				if (isDisplayAd) {
					if (rhythmTimerView != null) {
						rhythmTimerView.resumeTimer();
					}
					currentState = State.playing;
					setViewableProperty(true);
					injectJavaScriptWrapper(RESUME_AD);
				} else {
					injectJavaScriptWrapper(RESUME_AD);
					int adPlayingTimeout = getAdPlayingTimeout();

					if (!isDisplayAd) {
						stopAdRemainingcheckTimer();
						synchronized (adPlayingTimerSynchronizeObject) {
							if (adPlayingTimer == null) {
								adPlayingTimer = new Timer();
							}
							if (adPlayingCheck == null) {
								adPlayingCheck = new AdPlayingCheck();
							}
							RLog.d("=================adremainingCheck=="
									+ adPlayingTimeout);
							adPlayingTimer.schedule(adPlayingCheck,
									adPlayingTimeout, adPlayingTimeout);
						}
					}
				}
			}
		}
		resumeAd = true;
	}

	/**
	 * Always posts to the UI thread and does nothing once the webview is destroyed. Older versions
	 * use a javascript: URL; newer ones use evaluateJavascript, falling back to loadUrl if the
	 * method is missing. The script's result is ignored.
	 */
	public final void injectJavaScriptWrapper(final String event_data) {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (rhythmVpaidAdView != null) {
						try {
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
								// use old handler for < kitkat android
								if (rhythmVpaidAdView != null) {
									rhythmVpaidAdView.loadUrl(String.format(
											"javascript:%s", event_data));
								}
							} else {
								// use new handler for >= kitkat android
								try {
									if (rhythmVpaidAdView != null) {

										rhythmVpaidAdView.evaluateJavascript(
												"javascript:" + event_data,
												new ValueCallback<String>() {
													@Override
													public void onReceiveValue(
															String s) {
														// The script result is not used
													}
												});
									}
								} catch (NoSuchMethodError ex2) {
									RLog.d("loadJavaScript NoSuchMethodError: "
											+ ex2);
									if (rhythmVpaidAdView != null) {
										rhythmVpaidAdView.loadUrl(String.format(
												"javascript:%s", event_data));
									}
								}
							}
						} catch (Exception e) {
							if (rhythmVideoAd != null) {
								rhythmVideoAd.reportException(e);
							}
						}
					}
				} catch (Exception e) {
					if (rhythmVideoAd != null) {
						rhythmVideoAd.reportException(e,
								"&Function=injectJavaScriptWrapper");
					}
				}
			}
		});
	}

	/**
	 * Fires on the timer thread; if timeOut is still set, the ad is stopped as an error on the UI
	 * thread, with the media URL added for a load timeout.
	 */
	private final class CheckErrorTask extends TimerTask {

		@Override
		public void run() {
			if (timeOut) {
				Activity activity = (Activity) getContext();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							RLog.d("timeout: " + error_code);
							if (NoAdReason.AD_LOADED_TIMEOUT_ERROR.toString().equals(error_code) && error_extrainfo != null) {
								error_extrainfo.put("url", mediaUrl);
							}
							currentState = State.error;
							stop();
						} catch (Exception e) {
							if (rhythmVideoAd != null) {
								rhythmVideoAd.reportException(e, "&Function=CheckErrorTask");
							}
						}
					}

				});
			}
		}

	}

	/**
	 * Skips the query while paused, so the countdown does not advance then.
	 */
	private final class VpaidStatusTask extends TimerTask {

		@Override
		public void run() {
			try {
				if (currentState != State.paused) {
					injectJavaScriptWrapper(AD_REMAINING_TIME);
				}
			} catch (Exception e) {
				if (rhythmVideoAd != null) {
					rhythmVideoAd.reportException(e);
				}
			}

		}

	}

	/**
	 * Ticks trace as follows: the flag is true, so it is set false and a heartbeat injected; the
	 * page replies true; the next tick sees true and repeats. With no reply in time, the next tick
	 * posts an error stop.
	 */
	private final class HeartBeatCheck extends TimerTask {

		@Override
		public void run() {
			try {
				if (!isBridgeAlive) {
					Runnable runnable = new Runnable() {
						public void run() {
							try {
								RLog.d(" =========== Stopping ad due to heartbeat ======= "
										+ isBridgeAlive);
								currentState = State.error;
								stop();
							} catch (Exception e) {
								if (rhythmVideoAd != null) {
									rhythmVideoAd.reportException(e);
								}
							}
						}
					};
					if (getContext() instanceof Activity) {
						((Activity) getContext()).runOnUiThread(runnable);
					}
				}
				isBridgeAlive = true;
				if (showCloseBar) {
					isBridgeAlive = false;
					RLog.d(" =========== injecting heart beat ======= ");
					injectJavaScriptWrapper(HEART_BEAT);
				}
			} catch (Exception e) {
				if (rhythmVideoAd != null) {
					rhythmVideoAd.reportException(e);
				}
			}

		}
	}

	/**
	 * Fires only if onAdPlaying did not cancel it first, and always stops the ad as an error.
	 */
	private final class AdPlayingCheck extends TimerTask {

		@Override
		public void run() {
			try {
				Activity activity = (Activity) getContext();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						try {
							currentState = State.error;
							stop();
						} catch (Exception e) {
							if (rhythmVideoAd != null) {
								rhythmVideoAd.reportException(e);
							}
						}
					}

				});
			} catch (Exception e) {
				if (rhythmVideoAd != null) {
					rhythmVideoAd.reportException(e);
				}
			}

		}

	}

	/*
	 * Error while loading a page into the ad webview
	 */
	private void onWebViewLoadError(String failingUrl, HashMap<String, String> extraInfo) {
		// A template failure gets VPAID_TEMPLATE_LOAD_ERROR and any other URL AD_ERROR; only the
		// first error stops the ad.
		try {
			if (failingUrl.equals(vpaidTemplate)) {
				error_code = NoAdReason.VPAID_TEMPLATE_LOAD_ERROR.toString();
			} else {
				error_code = NoAdReason.AD_ERROR.toString();
			}
			error_extrainfo = extraInfo;
			if (currentState != State.error) {
				currentState = State.error;
				stopAd("");
			}
		} catch (Exception e) {
			if (rhythmVideoAd != null) {
				rhythmVideoAd.reportException(e);
			}
		}
	}

	/*
	 * AppWebViewClient internal class help to over ride chome webviewclient
	 */

	final class AppWebViewClient extends WebViewClient {

		/**
		 * Webview client for the ad view: it injects the creative when the template loads, treats
		 * other navigations as clicks, reports load errors and serves mapped URLs.
		 */
		AppWebViewClient(byte unused) {
		}

		/**
		 * Any page other than the template, while no display data is loading and no landing page
		 * is open, is a click: loading stops and the URL goes to onAdClickThru.
		 */
		@Override
		public void onPageStarted(WebView view, String url,
				Bitmap favicon) {
			try {
				RLog.d("=================adView onPageStarted ==" + url);

				if (url == null || !url.equals(vpaidTemplate)) {
					/*
					 * CPC click
					 */
					if (!isDisplayAdDataLoading && !isLandingPageOpen) {
						view.stopLoading();
						dispatchAdClickThru("sdk://customEvent?url=" + url);
						onAdClickThru(url, false);
					}
				}
			} catch (Exception e) {
				if (rhythmVideoAd != null) {
					rhythmVideoAd.reportException(e);
				}
			}
		}

		/**
		 * Returns true for every non-empty non-template URL, so the webview never navigates away;
		 * the click is reported only when no display data is loading and no landing page is open.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			boolean isAllowed = false;
			try {
				RLog.d("=================adView shouldOverrideUrlLoading ==" + url);

				if (!Util.isNull(url) && !url.equals(vpaidTemplate)) {
					/*
					 * CPC click
					 */
					if (!isDisplayAdDataLoading && !isLandingPageOpen) {
						dispatchAdClickThru("sdk://customEvent?url=" + url);
						onAdClickThru(url, false);
					}
					isAllowed = true;
				}
			} catch (Exception e) {
				if (rhythmVideoAd != null) {
					rhythmVideoAd.reportException(e);
				}
			}

			return isAllowed;
		}

		/**
		 * On the first template load, loadCreative is injected with the VAST JSON, script URL and
		 * config JSON under configLock, because the config map is also written elsewhere. The load
		 * timeout is armed only when adLoadedTimeoutSeconds is configured. MRAID setup runs
		 * afterwards in order: namespace, version, defaults, properties, then the load and display
		 * scripts.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			RLog.d("=================adView onPageFinished ==" + url);
			try {
				if (!Util.isNull(url) && url.equals(vpaidTemplate)
						&& rhythmAdParameters != null && loadingFirstTime && rhythmVpaidAdView != null) {
					timeOut = false;
					dismissErrorTimer();

					RLog.d("=================Template==" + url);
					loadingFirstTime = false;

					synchronized (RhythmAdParameters.configLock) {
						HashMap<String, Object> keyValuePairs = rhythmAdParameters.configKeyValuePairs;
						if (keyValuePairs != null) {
							JSONObject jsonObject = new JSONObject(keyValuePairs);
							String vastXml = "";
							if (videoSession != null) {
								vastXml = videoSession.vastMediaFileJsonString;
							}
							String vpaidScriptUrl = RhythmAdParameters.getValidString(rhythmAdParameters.vastVpaidJs);
							String js = "net.rnmd.loadCreative(" + vastXml + ", '" + vpaidScriptUrl + "', net.rnmd.VPAIDLoader, true, " + jsonObject + ");";
							RLog.d("=================loadCreative==" + js);
							injectJavaScriptWrapper(js);
							timeOut = true;
							if (uiHashMap != null
									&& uiHashMap.containsKey("adLoadedTimeoutSeconds")) {
								String adLoadedTimeoutKey = uiHashMap
										.get("adLoadedTimeoutSeconds");
								double adLoadedTimeOut = 10.0;
								try {
									adLoadedTimeOut = Double
											.parseDouble(adLoadedTimeoutKey);
								} catch (NumberFormatException e) {
									if (rhythmVideoAd != null) {
										rhythmVideoAd
												.reportException(
														e,
														"TAG_AD_LOADED_TIMEOUT"
																+ adLoadedTimeoutKey);
									}
								}
								final HashMap<String, String> extraInfo = new HashMap<String, String>();
								extraInfo.put("Function", "onPageFinished");
								extraInfo.put("Reason", "Timeout");
								startErrorTimer(adLoadedTimeOut,
										NoAdReason.AD_LOADED_TIMEOUT_ERROR.toString(), extraInfo);
							}
						}
					}
				}

				RLog.d("=================mraid isDisplayAdDataLoading =="
						+ isDisplayAdDataLoading);
				if (isDisplayAdDataLoading) {
					isDisplayAdDataLoading = false;

					displayState = DisplayState.DEFAULT;
					RLog.d("=================init mraid var==" + MARAID_INIT_VAR);
					injectJavaScriptWrapper(MARAID_INIT_VAR);

					String mraidSdkVersion = String.format("brameno.sdk.version = '%s'", BrameNoAd.getSDKVersion());
					RLog.d("=================mraid sdk version ==" + mraidSdkVersion);
					injectJavaScriptWrapper(mraidSdkVersion);

					setWebViewDefaults();
					new InitMraidPropertiesTask(RhythmVideoAdInternal.this).run();

					RLog.d("=================mraid javascriptOnLoad ==" + javascriptOnLoad);
					injectJavaScriptWrapper(javascriptOnLoad);

					RLog.d("=================mraid javascriptOnDisplay ==" + javascriptOnDisplay);
					injectJavaScriptWrapper(javascriptOnDisplay);
				}
			} catch (Exception e) {
				if (rhythmVideoAd != null) {
					rhythmVideoAd.reportException(e);
				}
			}

		}

		/**
		 * Older error callback; the failure is routed to onWebViewLoadError with its description
		 * and URL.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			try {
				super.onReceivedError(view, errorCode, description, failingUrl);
				RLog.d("=================failing on < 6.0 ==" + failingUrl);
				final HashMap<String, String> extraInfo = new HashMap<String, String>();
				extraInfo.put("Function", "onReceivedError");
				extraInfo.put("Reason", description);
				extraInfo.put("url", failingUrl);
				onWebViewLoadError(failingUrl, extraInfo);
			} catch (Exception e) {
				if (rhythmVideoAd != null) {
					rhythmVideoAd.reportException(e);
				}
			}
		}

		/**
		 * The version checks split the work: this overload serves mapped URLs up to KitKat, the
		 * request overload on later versions.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			WebResourceResponse response = null;
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
				try {
					RLog.d("=================adView shouldInterceptRequest on <= 4.4 =="
							+ url);
					response = getWebResourceResponse(url);
				} catch (Exception e) {
					if (rhythmVideoAd != null) {
						rhythmVideoAd.reportException(e);
					}
				}
			}
			return response;
		}

		/**
		 * Later-version counterpart of the overload above.
		 */
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				WebResourceRequest request) {
			WebResourceResponse response = null;
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
				try {
					String url = request.getUrl().toString();
					RLog.d("=================adView shouldInterceptRequest on > 4.4 =="
							+ url);
					response = getWebResourceResponse(url);
				} catch (Exception e) {
					if (rhythmVideoAd != null) {
						rhythmVideoAd.reportException(e);
					}
				}
			}
			return response;
		}

	}

	/**
	 * The match and its target are read together under the lock so another thread cannot change
	 * urlMapTo between them. A null result lets the webview load normally; otherwise the
	 * replacement URL's stream is opened on the calling request thread.
	 */
	private WebResourceResponse getWebResourceResponse(String url) {
		WebResourceResponse response = null;
		try {
			boolean intercept;
			String mapTo;
			synchronized (urlMapRequestKeys) {
				intercept = shouldInterceptUrl(url);
				mapTo = urlMapTo;
			}
			if (intercept) {
				RLog.d("=================adView getWebResourceResponse on replacement=="
						+ url);
				response = new WebResourceResponse("", "",
						new URL(mapTo).openStream());
			}
		} catch (MalformedURLException e) {
			RLog.d("getWebResourceResponse MalformedURLException: " + e);
			if (rhythmVideoAd != null) {
				rhythmVideoAd.reportException(e, false, "url:" + url);
			}
		} catch (IOException e1) {
			RLog.d("getWebResourceResponse IOException: " + e1);
			if (rhythmVideoAd != null) {
				rhythmVideoAd.reportException(e1);
			}
		}
		return response;
	}

	/**
	 * The first key found as a substring wins, and HashMap order is unspecified, so overlapping
	 * keys match in no fixed order. The method also sets urlMapTo as a side effect.
	 */
	private boolean shouldInterceptUrl(String url) {
		boolean shouldContains = false;
		synchronized (urlMapRequestKeys) {
			if (urlMapRequestKeys.size() > 0) {
				for (String mapUrlKey : urlMapRequestKeys.keySet()) {
					if (url.contains(mapUrlKey)) {
						urlMapTo = urlMapRequestKeys.get(mapUrlKey);
						shouldContains = true;
						break;
					}
				}
			}
		}
		return shouldContains;
	}

	/*
	 * Start injecting heartbeats into the VPAID bridge
	 */
	final void startHeartBeatTimer(int inject_delay) {
		// Display ads get no heartbeat. Any running timer is cancelled first, and a new Timer and
		// task are created, because cancelled ones cannot be scheduled again.
		if (isDisplayAd) {
			return;
		}
		stopHeartBeatTimer();
		synchronized (heartBeatTimerSynchronizeObject) {
			showCloseBar = true;
			isBridgeAlive = true;
			if (heartBeatTimer == null) {
				heartBeatTimer = new Timer();
			}

			if (heartBeatCheck == null) {
				heartBeatCheck = new HeartBeatCheck();
			}

			heartBeatTimer.schedule(heartBeatCheck, inject_delay,
					heartbeatTimeout);
		}
	}

	/**
	 * Resets the flag to true so a stale false cannot trigger a stop when the timer restarts.
	 */
	private void stopHeartBeatTimer() {
		synchronized (heartBeatTimerSynchronizeObject) {
			showCloseBar = false;
			isBridgeAlive = true;
			if (heartBeatTimer != null) {
				heartBeatTimer.cancel();
				heartBeatTimer = null;
			}

			if (heartBeatCheck != null) {
				heartBeatCheck.cancel();
				heartBeatCheck = null;
			}
		}
	}

	/*
	 * Schedule the error timeout
	 */

	public final void startErrorTimer(double inject_delay, String code,
			HashMap<String, String> extraInfo) {
		// dismissErrorTimer blanks error_code and error_extrainfo, so they must be set after it,
		// as done here.
		dismissErrorTimer();
		error_code = code;
		error_extrainfo = extraInfo;
		synchronized (errorTimerSynchronizeObject) {
			if (errorTimer == null) {
				errorTimer = new Timer();
			}

			if (checkErrorTask == null) {
				checkErrorTask = new CheckErrorTask();
			}

			errorTimer.schedule(checkErrorTask, (int) inject_delay);
		}
	}

	/**
	 * Also clears the pending error code; callers set timeOut false first so a task already
	 * running does nothing.
	 */
	final void dismissErrorTimer() {
		error_code = "";
		error_extrainfo = null;
		synchronized (errorTimerSynchronizeObject) {
			if (errorTimer != null) {
				errorTimer.cancel();
				errorTimer = null;
			}

			if (checkErrorTask != null) {
				checkErrorTask.cancel();
				checkErrorTask = null;
			}
		}
	}

	/*
	 * Poll the remaining ad time every second
	 */
	void startAdCountDownTimer() {
		// The first poll runs immediately, then every CHECK_INTERVAL.
		stopAdCountDownTimer();
		synchronized (vpaidTimerSynchronizeObject) {
			if (vpaidTimer == null) {
				vpaidTimer = new Timer();
			}
			if (vpaidStatusTask == null) {
				vpaidStatusTask = new VpaidStatusTask();
			}
			vpaidTimer.schedule(vpaidStatusTask, 0, CHECK_INTERVAL);
		}
	}

	/*
	 * Stop polling the remaining ad time
	 */
	final void stopAdCountDownTimer() {

		synchronized (vpaidTimerSynchronizeObject) {
			if (vpaidTimer != null) {
				vpaidTimer.cancel();
				vpaidTimer = null;
			}

			if (vpaidStatusTask != null) {
				vpaidStatusTask.cancel();
				vpaidStatusTask = null;
			}

		}
	}

	/*
	 * Stop the check whether the ad is playing
	 */

	final void stopAdRemainingcheckTimer() {

		// Cancels the resume watchdog; pause, onAdPlaying and teardown call it.
		synchronized (adPlayingTimerSynchronizeObject) {
			if (adPlayingTimer != null) {
				adPlayingTimer.cancel();
				adPlayingTimer = null;
			}

			if (adPlayingCheck != null) {
				adPlayingCheck.cancel();
				adPlayingCheck = null;
			}

		}
	}

	/**
	 * MRAID close from the default state: fires close tracking, dispatches AdClosed and stops.
	 */
	private void onAdClose(String event_data) {
		try {
			fireEvent("close");
			dispatchEventToPublisher(RhythmEvent.AdClosed, event_data);
			stop();
		} catch (Exception e) {
			if (rhythmVideoAd != null) {
				rhythmVideoAd.reportException(e);
			}
		}
	}

	/*
	 * Release resources and call stopAD
	 */

	private void userClose() {
		// Same as onAdClose but dispatches AdUserClose; the native close button, display skip and
		// onAdUserClose use it.
		fireEvent("close");
		dispatchEventToPublisher(RhythmEvent.AdUserClose, "sdk://customEvent");
		stop();
	}

	/**
	 * Pixels become dip, so width 640 px at 320 dpi gives 320. The values are kept for rotation
	 * and pushed to the page.
	 */
	protected void setDisplayStateProperties(FrameLayout.LayoutParams params) {

		resizedProperties[0] = getSizeInDip(params.leftMargin);
		resizedProperties[1] = getSizeInDip(params.topMargin);
		resizedProperties[2] = getSizeInDip(params.width);
		resizedProperties[3] = getSizeInDip(params.height);

		setDisplayState(resizedProperties);
	}

	/**
	 * Applies the expanded geometry and reports it to MRAID.
	 */
	protected void setExpandLayoutParams(
			FrameLayout.LayoutParams expandLayoutParams) {
		mainWebviewLayout.setLayoutParams(expandLayoutParams);
		requestLayout();
		setDisplayStateProperties(expandLayoutParams);
	}

	/**
	 * Unlike setExpandLayoutParams, this sends no state to the page.
	 */
	protected void setDefaultLayoutParams(
			FrameLayout.LayoutParams defaultLayoutParams) {
		this.mainWebviewLayout.setLayoutParams(defaultLayoutParams);
		requestLayout();
	}

	/**
	 * Applies only to display ads that are expanded or fullscreen and not resized. With no forced
	 * orientation and changes disallowed, it locks the saved orientation; with a forced one that
	 * is permitted, it locks that one. A lock applied outside expand or resize marks the
	 * fullscreen flag.
	 */
	public final void forceOrientation() {
		if (isDisplayAd && (displayState == DisplayState.EXPANDED || isFullscreen)
				&& displayState != DisplayState.RESIZED) {
			boolean isOrientationApplied = false;
			setOriginalActivityOrientation();
			int orientation = -1;
			if (mraidBridgeForceOrientation == -1 && !allowOrientationChange) {
				isOrientationApplied = true;
				orientation = activityOrientation;
			} else if (mraidBridgeForceOrientation != -1 && forceOrientation) {
				isOrientationApplied = true;
				orientation = mraidBridgeForceOrientation;
			}
			if (isOrientationApplied) {
				Util.lockActivityOrientation(getActivity(), orientation);
			}
			if (isOrientationApplied) {
				if (displayState != DisplayState.RESIZED && displayState != DisplayState.EXPANDED) {
					isOrientationAppliedToFullscreen = true;
				}
			}
		}
	}

	/**
	 * Fullscreen ads run in the owner's fullscreen activity when one exists, otherwise in the
	 * context activity.
	 */
	private Activity getActivity() {
		Activity activity = (Activity) context;
		if (isFullscreen && rhythmVideoAd != null && rhythmVideoAd.getFullScreenActivity() != null) {
			activity = rhythmVideoAd.getFullScreenActivity();
		}
		return activity;
	}

	/**
	 * Not overwritten while expanded, so the orientation saved before expanding survives.
	 */
	void setOriginalActivityOrientation() {
		if (displayState != DisplayState.EXPANDED) {
			activityOrientation = getActivityOrientation(getActivity());
		}
	}

	/**
	 * Forcing is allowed only when the activity's orientation is unspecified (-1) or equals the
	 * requested one, and the activity declares that it handles both orientation and screen-size
	 * changes itself; missing activity info disallows it.
	 */
	private void setOrientationProperties(String event_data) {

		String allowOrientationChangeString = ClickHandler
				.getQueryParameters(event_data, "allowOrientationChange");
		allowOrientationChange = Util
				.parseBooleanValue(allowOrientationChangeString);

		String mraidForceOrientationString = ClickHandler.getQueryParameters(
				event_data, "forceOrientation");
		MraidOrientation mraidForceOrientation = Util
				.parseOrientation(mraidForceOrientationString);
		mraidBridgeForceOrientation = mraidForceOrientation.mActivityInfoOrientation;
		final Activity activity = getActivity();
		ActivityInfo activityInfo = Util.getActivityInfo(activity);
		if (activityInfo != null) {
			int originalActivityOrientation = Util.getActivityOrientation(activity);
			RLog.d("================Util allowOrientationChange activity" + originalActivityOrientation);

			boolean allowForceOrientation = false;
			if (originalActivityOrientation == -1
					|| originalActivityOrientation == mraidForceOrientation.mActivityInfoOrientation) {
				allowForceOrientation = true;
			}
			if (allowForceOrientation) {
				boolean containsNecessaryConfigChanges = ((activityInfo.configChanges & ActivityInfo.CONFIG_ORIENTATION) != 0) && ((activityInfo.configChanges & ActivityInfo.CONFIG_SCREEN_SIZE) != 0);
				RLog.d("================Util containsNecessaryConfigChanges " + containsNecessaryConfigChanges);
				allowForceOrientation = containsNecessaryConfigChanges;
			}
			RLog.d("================Util allowForceOrientation " + allowForceOrientation);
			forceOrientation = allowForceOrientation;
		} else {
			RLog.d("================PackageManager.NameNotFoundException ");
			forceOrientation = false;
		}

		RLog.d("================allowOrientationChange "
				+ allowOrientationChange);
		RLog.d("================mraidForceOrientationString "
				+ mraidForceOrientationString);
		RLog.d("================forceOrientation " + forceOrientation);
		forceOrientation();
	}

	/**
	 * Maps the activity's orientation text to an ActivityInfo constant through MraidOrientation.
	 */
	static int getActivityOrientation(Activity activity) {
		String currentOrientation = Util.getOrientation(activity);
		MraidOrientation orientation = Util
				.parseOrientation(currentOrientation);
		return orientation.mActivityInfoOrientation;
	}

	/**
	 * Applies only to fullscreen ads, whose activity background shows around a collapsed or
	 * expanded creative.
	 */
	void setVideoActivityBackground(int color) {
		if (isFullscreen && rhythmVideoAd != null) {
			rhythmVideoAd.setVideoActivityBackground(color);
		}
	}

	/**
	 * Default coordinates are used in the DEFAULT state, current ones otherwise; for example
	 * {0,0,320,50} gives "defaultX: 0,defaultY:0,defaultWidth:320,defaultHeight:50".
	 */
	String getWebviewScreenSettings(int[] properties) {
		String settings = "defaultX: %d,defaultY:%d,defaultWidth:%d,defaultHeight:%d";
		if (displayState != DisplayState.DEFAULT) {
			settings = "currentX: %d,currentY:%d,currentWidth:%d,currentHeight:%d";
		}
		return String.format(settings, properties[0], properties[1],
				properties[2], properties[3]);
	}

	/**
	 * MRAID placement type: fullscreen ads are interstitial, all others inline.
	 */
	String getPlacementType() {
		String value = "interstitial";
		if (!rhythmAdParameters.isFullscreen()) {
			value = "inline";
		}
		return value;
	}

	/**
	 * Position and size of the webview and the screen, in dip. If the webview is null, position
	 * becomes 0,0 and the previous size is kept; an unparseable screen size keeps its old value.
	 */
	void setWebViewDefaults() {
		/*
		 * Apply default properties
		 */
		int[] location = new int[2];
		if (rhythmVpaidAdView != null) {
			rhythmVpaidAdView.getLocationOnScreen(location);
		}
		defaultX = getSizeInDip(location[0]);
		defaultY = getSizeInDip(location[1]);

		if (rhythmVpaidAdView != null) {
			defaultWidth = getSizeInDip(rhythmVpaidAdView.getWidth());

			defaultHeight = getSizeInDip(rhythmVpaidAdView.getHeight());
		}

		try {
			screenWidth = getSizeInDip(Integer.parseInt(Util.getScreenWidth()));
		} catch (NumberFormatException e) {
			if (rhythmVideoAd != null) {
				rhythmVideoAd.reportException(e,
						"getScreenWidth = " + Util.getScreenWidth());
			}
		}

		try {
			screenHeight = getSizeInDip(Integer
					.parseInt(Util.getScreenHeight()));
		} catch (NumberFormatException e) {
			if (rhythmVideoAd != null) {
				rhythmVideoAd.reportException(e,
						"getScreenHeight = " + Util.getScreenHeight());
			}
		}
	}

	/**
	 * Divides by densityDpi/160, so 300 px at 480 dpi gives 100 dip.
	 */
	private int getSizeInDip(int size) {
		return (int) (size / (context.getResources().getDisplayMetrics().densityDpi / 160f));
	}

	/**
	 * Returns a new array on each call, so callers cannot change the stored defaults.
	 */
	int[] getProperties() {
		int[] properties = { defaultX, defaultY, defaultWidth, defaultHeight };
		return properties;
	}

	/**
	 * displayState must be set, because its name is formatted into the script.
	 */
	private void setDisplayState(int[] properties) {
		String event_data = String.format(MRAID_STATE,
				displayState.name().toLowerCase(), getWebviewScreenSettings(properties));

		RLog.d("=================set state ==" + event_data);
		injectJavaScriptWrapper(event_data);
	}

	/**
	 * Called when the landing page closes; resumeAd false keeps the ad paused.
	 */
	@Override
	public void didDismissLandingPageView(boolean resumeAd) {
		this.resumeAd = resumeAd;
		resume();
	}

	/**
	 * After rotation a resized ad is rebuilt from dip to pixels and pushed back inside the screen:
	 * left 600 plus width 400 is 1000, beyond a 720-wide display, so the left margin becomes 0,
	 * and the same rule applies to the bottom edge. The superclass handler always runs afterwards.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		try {
			// Keep the resized ad inside the screen after rotation
			if (displayState == DisplayState.RESIZED) {
				if (displayState == DisplayState.RESIZED) {
					RhythmExpandView expandView = rhythmExpandView;
					int[] properties = resizedProperties;
					Context context = this.context;
					try {
						Point displaySize = Util.getDisplaySize(context);
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(0, 0);
						int displayWidth = displaySize.x;
						int displayHeight = displaySize.y;
						int right = Util.convertDpToPixels(properties[0], context)
								+ Util.convertDpToPixels(properties[2], context);
						int bottom = Util.convertDpToPixels(properties[1], context)
								+ Util.convertDpToPixels(properties[3], context);
						params.leftMargin = Util.convertDpToPixels(properties[0], context);
						params.topMargin = Util.convertDpToPixels(properties[1], context);
						params.width = Util.convertDpToPixels(properties[2], context);
						params.height = Util.convertDpToPixels(properties[3], context);
						if (right > displayWidth) {
							params.leftMargin = 0;
						}
						if (bottom > displayHeight) {
							params.topMargin = 0;
						}
						if (expandView.rhythmVideoAdInternal != null) {
							ViewGroup rootView = expandView.getRootView();
							((FrameLayout) expandView.rhythmVideoAdInternal.getRootView().findViewById(5010))
									.setLayoutParams(params);
							if (rootView != null) {
								rootView.invalidate();
							}
						}
					} catch (Exception e) {
						if (expandView.rhythmVideoAdInternal.rhythmVideoAd != null) {
							expandView.rhythmVideoAdInternal.rhythmVideoAd.reportException(e);
						}
					}
				}
			}
			super.onConfigurationChanged(newConfig);
		} catch (Exception e) {
			if (rhythmVideoAd != null) {
				rhythmVideoAd.reportException(e);
			}
		}
	}

	/**
	 * Sends the current media's URLs for the event with matching headers; firstQuartile, midpoint,
	 * thirdQuartile and complete mark indexes 0 to 3 of firedTrackingUrlsArray.
	 */
	void fireEvent(String eventData) {
		try {
			AdMedia media = (AdMedia) videoSession.getCurrentMedia();
			if (media != null) {
				HashMap<String, Headers> trackingHeaders = new HashMap<String, Headers>();
				trackingHeaders = getVastTrackingHeaders(eventData);
				executeUrl(eventData, media.getTrackingUrls(eventData), trackingHeaders);
				if (eventData.equals("firstQuartile")) {
					media.firedTrackingUrlsArray[0] = true;
				} else if (eventData.equals("midpoint")) {
					media.firedTrackingUrlsArray[1] = true;
				} else if (eventData.equals("thirdQuartile")) {
					media.firedTrackingUrlsArray[2] = true;
				} else if (eventData.equals("complete")) {
					media.firedTrackingUrlsArray[3] = true;
				}
				RLog.d("*******************tracking urls ***********" + eventData + " = "
						+ media.getTrackingUrls(eventData) + " , "
						+ trackingHeaders);
			}
		} catch (Exception e) {
			if (rhythmVideoAd != null) {
				rhythmVideoAd.reportException(e);
			}
		}
	}

	/**
	 * Returns an empty map when no headers are configured for the event.
	 */
	private HashMap<String, Headers> getVastTrackingHeaders(String event) {
		HashMap<String, HashMap<String, Headers>> vastTrackingHeaders = rhythmAdParameters.vastTrackingHeaders;
		HashMap<String, Headers> trackingHeaders = new HashMap<String, Headers>();
		if (vastTrackingHeaders != null && vastTrackingHeaders.containsKey(event)) {
			trackingHeaders = vastTrackingHeaders.get(event);
		}
		return trackingHeaders;
	}

	/**
	 * For each URL, the first header pattern that fully matches the host wins, so a pattern must
	 * cover the whole host, not just part of it. Any exception aborts the URLs that remain.
	 */
	private void executeUrl(String eventData,
			Iterable<String> trackingUrls,
			HashMap<String, Headers> trackingHeaders) {
		RhythmAdServerAPI api = new RhythmAdServerAPI(context,
				rhythmAdParameters);
		BrameNoAd mBrameNoAd = rhythmVideoAd;
		if (trackingUrls != null) {
			try {
				for (String url : trackingUrls) {
					String urlHost = "";
					HashMap<String, String> vastTrackingHeaders = new HashMap<String, String>();
					if (!Util.isNull(url)) {
						Uri uri = Uri.parse(url);
						if (uri.getHost() != null) {
							urlHost = uri.getHost();
						}
						if (trackingHeaders != null) {
							for (String pattern : trackingHeaders.keySet()) {
								boolean isMatch = Pattern.matches(pattern,
										urlHost);
								RLog.d("======Event tracking =================== "
										+ urlHost + " , " + pattern + " , "
										+ isMatch);
								if (isMatch) {
									vastTrackingHeaders = trackingHeaders
											.get(pattern).vastTrackingHeaders;
									break;
								}
							}
						}
					}

					api.executeTrackingUrl(eventData, url, vastTrackingHeaders,
							mBrameNoAd, null);
				}
			} catch (Exception e) {
				RLog.e(e, "URL error");
				if (api.rhythmAdParameters != null
						&& api.rhythmAdParameters.mBrameNoAd != null) {
					api.rhythmAdParameters.mBrameNoAd.reportException(e);
				}
			}
		}
	}

	/**
	 * Drops the first two characters, for example "onAdExtVibrate" becomes "AdExtVibrate".
	 */
	private void trackExtVpaidEvent(String event, String eventData) {
		String vpaidEvent = "";
		vpaidEvent = event.substring(2);
		trackVpaidEvent(vpaidEvent, eventData);
	}

	private void trackVpaidEvent(String event, String eventData) {
		if (rhythmVideoAd != null) {
			rhythmVideoAd.trackVpaidEvent(event, eventData);
		}
	}

	/**
	 * Tracks the event, then hands the owner the query parameters parsed from the event URL.
	 */
	void dispatchEventToPublisher(RhythmEvent a_event,
			String a_event_data) {
		trackVpaidEvent(a_event.toString(), a_event_data);
		if (rhythmVideoAd != null) {
			rhythmVideoAd.dispatchRhythmEvent(a_event,
					ClickHandler.getVpaidEventParams(a_event_data));
		}
	}

	/**
	 * Falls back to 2 when the key is missing or the value is negative, keeps 2.0 on a parse
	 * failure and truncates fractions, so "1.7" gives 1.
	 */
	private int getAdPlayingTimeout() {
		int adPlayingTimeout = 2;
		if (uiHashMap != null
				&& uiHashMap
						.containsKey("adPlayingTimeoutSeconds")) {
			double adLoadedTimeOut = 2.0;
			String adPlayingTimeoutKey = uiHashMap
					.get("adPlayingTimeoutSeconds");
			try {
				adLoadedTimeOut = Double.parseDouble(adPlayingTimeoutKey);
			} catch (NumberFormatException e) {
				if (rhythmVideoAd != null) {
					rhythmVideoAd.reportException(e,
							"TAG_AD_PLAYING_TIMEOUT = "
									+ adPlayingTimeoutKey);
				}
			}
			if (adLoadedTimeOut < 0) {
				adLoadedTimeOut = 2.0;
			}
			adPlayingTimeout = (int) adLoadedTimeOut;
		}
		return adPlayingTimeout;
	}

}
