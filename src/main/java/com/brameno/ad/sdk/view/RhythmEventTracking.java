/*
 * Fires the tracking URLs configured for an ad event. startTracking looks up the event's Tracking
 * entries and asks fireTracking, which keeps per-tracker times in shared preferences, whether each
 * one is due. A due entry is sent as a blocking POST on a worker thread, queued for the iframe
 * delegate, or handed to RhythmAdServerAPI. Queued iframe URLs run as JavaScript in one static
 * WebView that loads the delegate page; until that page finishes, instances wait in
 * pendingIframeDelegates and AppWebViewClient drains them. The context must be an Activity
 * whenever iframe trackers exist.
 */
package com.brameno.ad.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brameno.ad.sdk.config.Tracking;
import com.brameno.ad.sdk.parser.RhythmConfigHelper;
import com.brameno.ad.sdk.remote.RhythmAdServerAPI;
import com.brameno.ad.sdk.remote.RhythmAdServerInterface;
import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public final class RhythmEventTracking {
	Context context = null;
	/**
	 * Maps each event name to its trackers. It is taken from the ad parameters at construction and
	 * is null when none were given, which makes startTracking do nothing.
	 */
	private HashMap<String, ArrayList<Tracking>> trackingHashMap = null;
	/**
	 * Macros of the event in progress; each startTracking call sets them, and they are restored
	 * after a nested iframe call.
	 */
	private HashMap<String, String> trackingMacroHashmap;
	/**
	 * Static, so one tracking WebView and its ready flag are shared by every instance. It is
	 * made on the application context, so it keeps no Activity alive.
	 */
	static WebView trackingWebView = null;
	/**
	 * Becomes true once the delegate page has finished loading, and nothing here resets it. After
	 * that, later instances skip the pending list.
	 */
	static boolean iframeDelegateWebViewAvailable = false;
	/**
	 * Instances that queued iframe URLs before the delegate page was ready. onPageFinished drains
	 * and clears the list, all on the UI thread.
	 */
	private static final ArrayList<RhythmEventTracking> pendingIframeDelegates = new ArrayList<RhythmEventTracking>();
	RhythmAdServerInterface rhythmAdServerInterface = null;
	/**
	 * FIFO queue of iframe tracker URLs. It is guarded by iFrameUrlsLock because startTracking
	 * adds to it while runIframeDelegate removes from it.
	 */
	ArrayList<String> iFrameUrls = new ArrayList<String>();
	RhythmAdParameters rhythmAdParameters = null;
	/**
	 * Taken with tryLock, so only one drain of this instance's queue runs at a time and a second
	 * caller returns at once.
	 */
	ReentrantLock iframeDelegateLock = new ReentrantLock();
	ReentrantLock iFrameUrlsLock = new ReentrantLock();
	
	final class AppWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			RLog.d(" @@@@@@@@@ Tracking  onPageStarted "+url);
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			RLog.d(" @@@@@@@@@@ Tracking shouldOverrideUrlLoading "+url);
			// Returning false lets the WebView load every navigation itself.
			return false;
		}

		@Override
        public void onPageFinished(WebView view, String url) {
			// Called on the UI thread
			try {
				super.onPageFinished(view, url);
				RLog.d(" @@@@@@@@@ Tracking onPageFinished "+url);
				// Only the delegate page's own load counts here. The instance that created the
				// WebView drains its queue first, then every waiting instance does.
				if(url.equals(RhythmAdParameters.getValidString(rhythmAdParameters.iframeTrackingDelegateUrl))) {
					iframeDelegateWebViewAvailable = true;
					runIframeDelegate();
					for (RhythmEventTracking pending : pendingIframeDelegates) {
						pending.runIframeDelegate();
					}
					pendingIframeDelegates.clear();
				}
			} catch (Exception ex) {
				RLog.d("RhythmEventTracking onPageFinished ex: " +ex);
				if(rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null) rhythmAdParameters.mBrameNoAd.reportException(ex);
			}
        }

	}
	
	void runIframeDelegate() {
		if(iframeDelegateLock.tryLock()){
			if(iframeDelegateWebViewAvailable) {
				String script = "";
				// Each pass takes one URL, holding the list lock only for the removal so
				// startTracking can keep adding. The loop ends when the queue is empty or at the
				// first exception, which leaves the rest queued; while the page is not ready,
				// nothing is removed.
				while(true) {
					String iframeUrl = null;
					
					try {
						iFrameUrlsLock.lock();
						if(iFrameUrls.size()>0) {
							iframeUrl = iFrameUrls.remove(0);
						}
						iFrameUrlsLock.unlock();
						if( (iframeUrl != null) && (trackingWebView != null) ){
							// Escape the URL so it stays inside the JavaScript string literal
							String escapedUrl = iframeUrl.replace("\\", "\\\\").replace("'", "\\'");
							script = "net.rnmd.startEventTracker('"+escapedUrl+"')";
							trackingWebView.loadUrl(String.format("javascript:%s", script));
							RLog.d(" @@@@@@@@@ Tracking inject js "+ script);
							dispatchLog(rhythmAdServerInterface, iframeUrl);
						}
						if(iframeUrl == null) {
							break;
						}
					} catch(Exception e) {
						RLog.d(" @@@@@@@@@ Exception trying to call: "+ script +" : "+e.getMessage());
						if(rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null) rhythmAdParameters.mBrameNoAd.reportException(e);
						break;
					}
				}
			}
			iframeDelegateLock.unlock();
		}
	}
	
	public RhythmEventTracking(Context context, RhythmAdServerInterface rhythmAdServerInterface, RhythmAdParameters rhythmAdParameters) {
		this.context = context;
		this.rhythmAdParameters = rhythmAdParameters;
		if(rhythmAdParameters != null)
			trackingHashMap = rhythmAdParameters.getTrackingHashMap();
		this.rhythmAdServerInterface = rhythmAdServerInterface;
	}

	public final void startTracking(String event, HashMap<String, String> trackingMacroHashmap) {
		this.trackingMacroHashmap = trackingMacroHashmap;
		if(trackingHashMap != null) {
			long currentTime = Calendar.getInstance().getTimeInMillis();
			ArrayList<Tracking> trackingArray = trackingHashMap.get(event);
			if(trackingArray != null) {
				for (Tracking tracking : trackingArray) {
					String timeInterval = tracking.timeInterval;
					String name = tracking.name;
					// The due check comes before the type check, so a tracker that is not due is
					// skipped whatever its type, and a due one already has its next time saved.
					if(fireTracking(name, currentTime, timeInterval) == false) continue;
					String type = tracking.type;
					String url = tracking.url;
					// A tracker whose post flag parses as true is sent as a POST whatever its
					// type. Otherwise iframe trackers are queued and all others go to
					// RhythmAdServerAPI.
					if(Util.parseBooleanValue(tracking.post))
					{
						String post_data = tracking.post_data;
						RLog.d(" ********** getTrackingUrl " + post_data);
						RhythmConfigHelper rhythmConfigHelper = new RhythmConfigHelper(rhythmAdParameters);
						final String reqBody = rhythmConfigHelper.getMacroReplacedInTrackingUrl(post_data, true, trackingMacroHashmap);
						RLog.d(" ********** getTrackingUrl macro replaced " + reqBody);
						final String trackingUrl = url;
						// The request runs on its own thread, so no network call happens on the
						// calling thread. join still makes the caller wait until the POST ends
						// before the next tracker is handled.
						Thread thread =  new Thread(new Runnable() {
							@Override
							public void run() 
							{
								HttpURLConnection conn = null;
								try 
								{
									URL url = new URL(trackingUrl);
									byte[] reqBodyBytes = reqBody.getBytes();
									// The length comes from the encoded bytes, not the string
									// length, so multi-byte characters are counted correctly.
									int postDataLength = reqBodyBytes.length;
									conn = (HttpURLConnection) url.openConnection();
									conn.setDoOutput(true);
									conn.setInstanceFollowRedirects(false);
									conn.setRequestMethod("POST");
									conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
									conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
									conn.setUseCaches(false);
									try {
										// Send request
										DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
										wr.write(reqBodyBytes);
										wr.flush();
									} catch (Exception ex) {
										RLog.d("============================== Error sending POST tracking to R1");
										if(rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null) rhythmAdParameters.mBrameNoAd.reportException(ex, "&Function=trackUrl");
									}
									
									// Reached even when writing the body failed, since that
									// failure is caught above. Reading the code completes the
									// request.
									int responseCode = conn.getResponseCode();
									RLog.d("R1 response:"+responseCode);
								} 
								catch (Exception ex) 
								{
									RLog.d("Error sending POST tracking to R1: "+ex);
									if(rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null) rhythmAdParameters.mBrameNoAd.reportException(ex, "&Function=trackUrl");
								}
								finally 
								{
									try
									{
										if(conn != null)
											conn.disconnect();
									}
									catch(Exception ex)
									{
										if(rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null) rhythmAdParameters.mBrameNoAd.reportException(ex, "&Function=trackUrl");
									}
								}
							}
						});
						try
						{
							thread.start();
							thread.join();			
						}
						catch(Exception ex) 
						{
							RLog.d("Error sending POST tracking to R1: "+ex);
							if(rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null) rhythmAdParameters.mBrameNoAd.reportException(ex, "&Function=trackUrl");
						}
					}
					else if(type.equalsIgnoreCase("iframe") == true) {
						iFrameUrlsLock.lock();
						iFrameUrls.add(url);
						iFrameUrlsLock.unlock();
						HashMap<String, String> trackingMap = new HashMap<String, String>();
						try {
							// If encoding fails, the raw URL is kept.
							url = URLEncoder.encode(url, "UTF-8");
						} catch (UnsupportedEncodingException e) {
						}
						trackingMap.put("vpaidEventParameters", "event="+ name +"&url="+url);
						// Tracks the iframe firing as its own event, named after the tracker, with
						// "event=<name>&url=<encoded url>" under vpaidEventParameters. The caller's
						// map is put back in this.trackingMacroHashmap after this call.
						startTracking(name, trackingMap);
						this.trackingMacroHashmap = trackingMacroHashmap;
					} else {
						RhythmAdServerAPI adServerAPI = new RhythmAdServerAPI(context, rhythmAdParameters);
						adServerAPI.executeTrackingUrl(event, url, tracking.headers, rhythmAdServerInterface, this.trackingMacroHashmap);
					}
				}
				// Checked once after the loop, so one UI-thread task serves all URLs queued by
				// this call and by any nested iframe calls.
				iFrameUrlsLock.lock();
				int iFrameUrlsSize = iFrameUrls.size();
				iFrameUrlsLock.unlock();
				if(iFrameUrlsSize>0) {
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								if(trackingWebView == null){
									// The first caller only starts loading the delegate page, and
									// onPageFinished drains its queue later. If the delegate URL
									// is empty, no page loads and the URLs stay queued.
									trackingWebView = new WebView(context.getApplicationContext());
									trackingWebView.getSettings().setJavaScriptEnabled(true);
									trackingWebView.setWebViewClient(new AppWebViewClient());
									if(rhythmAdParameters != null && !"".equals(RhythmAdParameters.getValidString(rhythmAdParameters.iframeTrackingDelegateUrl))){
										trackingWebView.loadUrl(RhythmAdParameters.getValidString(rhythmAdParameters.iframeTrackingDelegateUrl));
									}
								} else {
									// While the page is still loading, this instance joins the
									// pending list once. runIframeDelegate then drains at once if
									// the page is ready and does nothing otherwise.
									if(!iframeDelegateWebViewAvailable && !pendingIframeDelegates.contains(RhythmEventTracking.this)) pendingIframeDelegates.add(RhythmEventTracking.this);
									runIframeDelegate();
								}
								// The configured tracking URL is logged on every run of this task,
								// whichever branch was taken.
								if(rhythmAdParameters != null) dispatchLog(rhythmAdServerInterface, RhythmAdParameters.getValidString(rhythmAdParameters.trackingUrl));
							} catch(Exception e) {
								if(rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null) rhythmAdParameters.mBrameNoAd.reportException(e, "&Function=loadIframeForTracking");							
							}
						}
					});					
				}
			}
		}
	}
	
	/*
	 * Decides whether a tracker is due. The interval is "never", "always" or a
	 * number of seconds; the next allowed time per tracker is kept in shared
	 * preferences and updated whenever the tracker fires.
	 */
	private boolean fireTracking(String trackName, long currentTime, String timeInterval) {
		boolean fireTracking = false;
		// The value saved for this tracker if it fires: "never", "always", or the next allowed
		// time in milliseconds. For interval "30" at currentTime 1000000 it is "1030000.0", so a
		// call at 1020000 skips the tracker and one at 1030000 fires it.
		String nextTimeIntervalString = "never";
		String timeIntervalJsonString = Util.readFromSharedPref(context, "trackingTimeInterval");
		JSONObject jsonObject = new JSONObject();
		try {
			if(timeInterval.equalsIgnoreCase("never") == true || timeInterval.equalsIgnoreCase("always") == true)
			{
				nextTimeIntervalString = timeInterval.equalsIgnoreCase("always")? "always": nextTimeIntervalString;
			}
			else
			{
				// An interval that fails to parse is reported and treated as 30 seconds.
				Double timeIntervalDouble = 30.0;
				try
				{
					timeIntervalDouble = Double.parseDouble(timeInterval);
				}catch(NumberFormatException ex)
				{
					if(rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null) rhythmAdParameters.mBrameNoAd.reportException(ex, "timeInterval = " + timeInterval);
				}
				nextTimeIntervalString = String.valueOf(currentTime+(timeIntervalDouble * 1000));
			}
			// With no saved times at all, the tracker fires, and the fresh empty object is saved
			// holding only this tracker.
			if(Util.isNull(timeIntervalJsonString)) {
				fireTracking = true;
			} else {
				jsonObject = Util.getJsonObjectFromString(timeIntervalJsonString);
				// If the saved string yields no object, nothing fires and nothing is saved.
				if(jsonObject != null)
				{
					// A tracker with no saved entry fires, so a "never" tracker fires once and is
					// then saved as "never", which blocks it from then on.
					if(jsonObject.has(trackName) == false) {
						fireTracking = true;
					} else {
						String timeIntervalJsonStringValue = jsonObject.getString(trackName);
						if(timeIntervalJsonStringValue.equalsIgnoreCase("always") == true) {
							fireTracking = true;
						} else if(timeIntervalJsonStringValue.equalsIgnoreCase("never") == false) {
							Double timeIntervalJsonStringValueDouble = 30.0;
							try
							{
								timeIntervalJsonStringValueDouble = Double.parseDouble(timeIntervalJsonStringValue);
							}
							catch(NumberFormatException ex)
							{
								if(rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null) rhythmAdParameters.mBrameNoAd.reportException(ex, "timeIntervalJsonString = " + timeIntervalJsonStringValue);
							}
							// The saved value is an absolute time compared with currentTime. A
							// saved 0, or an unparsable value taken as 30, lets the tracker fire
							// at once.
							if((currentTime >= timeIntervalJsonStringValueDouble) || (timeIntervalJsonStringValueDouble == 0)){
								fireTracking = true;
							}
						}
					}
				}
			}
			if(fireTracking == true) {
				RLog.d(" ============= Time to track url============ "+trackName);
				jsonObject.put(trackName, nextTimeIntervalString);
				Util.writeToSharedPref(context, "trackingTimeInterval", jsonObject.toString());
			}
		} catch (JSONException e) {
			RLog.d("fireTracking JSONException: " + e);
			if(rhythmAdParameters != null && rhythmAdParameters.mBrameNoAd != null) rhythmAdParameters.mBrameNoAd.reportException(e);
		}
		return fireTracking;
	}

	/**
	 * A null interface drops the message.
	 */
	static void dispatchLog(RhythmAdServerInterface rhythmAdServerInterface, String url) {
		if( rhythmAdServerInterface != null)
			rhythmAdServerInterface.logMessage(url);
	}
}
