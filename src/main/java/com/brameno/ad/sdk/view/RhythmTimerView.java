/*
 * Shows a JavaScript countdown timer inside a transparent WebView, nested in two LinearLayouts
 * sized to the given width and height. LoadTemplateRunnable stores timerUrl and totalDuration and
 * then loads the page. When that exact URL finishes loading, the client injects
 * net.rnmd.createTimer with the duration in seconds. The page answers through the rnmdBridgeCalls
 * interface, and a true "return" value sets timerCreated. Pause, resume and remaining-time updates
 * are injected only after that, and every injection is posted to the UI thread of an Activity
 * context.
 */
package com.brameno.ad.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.RhythmConstants;
import com.brameno.ad.sdk.util.Util;

/**
 * Timer view
 * 
 */
public final class RhythmTimerView extends RelativeLayout {
	WebView webView = null;
	LinearLayout webviewLinearLayout;
	int height, width;
	String timerUrl;
	/**
	 * Kept in milliseconds and divided by 1000 when the timer is created.
	 */
	int totalDuration;
	/**
	 * Name under which WebTimerInterface is exposed to the page's script, which must use it to
	 * reach onBridgeCalls.
	 */
	private final String TIMER_BRIDGE_NAME = "rnmdBridgeCalls";
	/**
	 * Set only by the bridge callback. It gates pause, resume and remaining-time injections so
	 * none is sent before the page's timer exists.
	 */
	boolean timerCreated = false;
	/**
	 * Stops pauseTimer from injecting a second pause until resumeTimer clears it.
	 */
	private boolean isPaused = false;
	RhythmVideoAdInternal rhythmVideoAdInternal;
	private LinearLayout parentLinearLayout;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param rvsad
	 * @param maxWidth
	 * @param maxHeight
	 */
	public RhythmTimerView(Context context, RhythmVideoAdInternal rvsad, int maxWidth, int maxHeight) {
		super(context);
		timerUrl = "";
		totalDuration = 0;
		height = maxHeight;
		width = maxWidth;
		rhythmVideoAdInternal = rvsad;

		// Hierarchy: this RelativeLayout holds parentLinearLayout (wrap content), which holds
		// webviewLinearLayout, which holds the web view; the inner two share the fixed
		// width-by-height params.
		parentLinearLayout = new LinearLayout(context);
		webviewLinearLayout = new LinearLayout(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				width, height);
		parentLinearLayout.setLayoutParams(params);
		webviewLinearLayout.setLayoutParams(layoutParams);
		webView = new WebView(context);
		webView.setLayoutParams(layoutParams);
		webviewLinearLayout.addView(webView);

		parentLinearLayout.addView(webviewLinearLayout);
		setLayoutParams(params);
		addView(parentLinearLayout);

		// The bridge is registered before any page loads, so the template can call it as soon as
		// it creates the timer.
		webView.addJavascriptInterface(new WebTimerInterface(context),
				TIMER_BRIDGE_NAME);
		webView.setWebViewClient(new AppWebViewClient());

		if (webView != null) {
			webView.setHorizontalScrollBarEnabled(false);
			webView.setVerticalScrollBarEnabled(false);
			webView.setScrollContainer(false);

			webView.getSettings().setNeedInitialFocus(false);
			webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString());

			// JavaScript is needed both by the template and by the javascript: URLs that
			// injectJavascriptWrapper loads later.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			Util.enableChromeDebugging();

		}
		// Both backgrounds are transparent, so only what the page draws is visible over the
		// content behind.
		webView.setBackgroundColor(Color.TRANSPARENT);
		setBackgroundColor(Color.TRANSPARENT);
		webView.setTag(RhythmConstants.UI_TAG_TIMER_WEBVIEW);

	}

	public int getTimerHeight() {
		return height;
	}

	public int getTimerWidth() {
		return width;
	}

	private class AppWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(final WebView webview, final String url,
				final Bitmap favicon) {
			RLog.d("=================onPageStarted==" + url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {
			RLog.d("=================shouldOverrideUrlLoading==" + url);
			// Returning false lets the web view load every navigation itself.
			return false;
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			super.onPageFinished(view, url);
			try {
				// once the timer template has loaded, create the timer with the duration in seconds
				if (timerUrl != null && timerUrl.equals(url)) {
					// Integer division truncates, so a totalDuration of 15900 gives
					// "net.rnmd.createTimer(15, true)".
					String createTimerString = "net.rnmd.createTimer("
							+ String.valueOf(totalDuration / 1000) + ", true)";
					RLog.d("=================injectCreateTimer=="
							+ createTimerString);
					injectJavascriptWrapper(createTimerString);
				}
				RLog.d("=================onPageFinished==" + url);

			} catch (Exception ex) {
				if (rhythmVideoAdInternal != null && rhythmVideoAdInternal.rhythmVideoAd != null) {
					rhythmVideoAdInternal.rhythmVideoAd.reportException(ex);
				}
			}

		}
	}

	/**
	 * Web timer Interface
	 * 
	 */
	public class WebTimerInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebTimerInterface(Context c) {
			mContext = c;
		}

		/**
		 * Without this annotation the method is not callable from page script on current Android
		 * versions; WebView invokes it on its own background thread rather than the UI thread.
		 */
		@JavascriptInterface
		public void onBridgeCalls(String bridgeString) {
			RLog.d("=================onBridgeCalls timer ==" + bridgeString);
			try {
				if (!Util.isNull(bridgeString)) {
					new ClickHandler();
					ClickHandler.ClickEventType eventType = ClickHandler
							.getEventType(bridgeString);
					if (eventType != null) {
						switch (eventType) {
						case createTimer:
							// The "return" query parameter carries the page's result; only a value
							// that parses as true sets the flag, and a false one leaves it
							// unchanged.
							String serverUrl = ClickHandler.getQueryParameters(
									bridgeString, "return");
							if (!Util.isNull(serverUrl)) {
								Boolean returnVal = Util
										.parseBooleanValue(serverUrl);
								if (returnVal) {
									timerCreated = true;
								}
								RLog.d("=================onBridgeCalls timerCreated =="
										+ timerCreated);
							}
							break;
						default:
							break;

						}
					}
				}
			} catch (Exception ex) {
				if (rhythmVideoAdInternal != null && rhythmVideoAdInternal.rhythmVideoAd != null) {
					rhythmVideoAdInternal.rhythmVideoAd.reportException(ex);
				}
			}
		}

	}

	/**
	 * injectJavascriptWrapper
	 * 
	 * @param functionName
	 */
	void injectJavascriptWrapper(final String functionName) {
		// WebView calls must happen on the UI thread, and callers such as onPageFinished or other
		// threads may not be on it.
		performOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (webView != null) {
						// The script goes in as a format argument, so percent signs inside it are
						// not read as format specifiers.
						String jsUrl = "javascript:" + "%s";
						webView.loadUrl(String.format(jsUrl, functionName));
					}

				} catch (Exception ex) {
					if (rhythmVideoAdInternal != null && rhythmVideoAdInternal.rhythmVideoAd != null) {
						rhythmVideoAdInternal.rhythmVideoAd.reportException(ex, "&Function=injectJavascriptWrapper");
					}
				}
			}
		});

	}

	/**
	 * pauseTimer
	 */
	public void pauseTimer() {
		// Acts only once the timer exists, and only once until the next resume.
		if (timerCreated && !isPaused) {
			isPaused = true;
			RLog.d("=================pause timer ==");
			injectJavascriptWrapper("net.rnmd.pauseTimer()");
		}

	}

	/**
	 * resumeTimer
	 */
	public void resumeTimer() {
		// Unlike pause, this does not check isPaused, so each call injects a resume.
		if (timerCreated) {
			RLog.d("=================resume timer ==");
			isPaused = false;
			injectJavascriptWrapper("net.rnmd.resumeTimer()");

		}

	}

	/**
	 * injectRemainingTime
	 * 
	 * @param estimatedReaminingTime
	 */
	public void injectRemainingTime(String estimatedReaminingTime) {
		if (timerCreated) {
			// The argument is spliced in as raw script text, so it must already be a valid
			// expression; for example "12" yields net.rnmd.updateRemainingTime(12).
			String updateTimerString = "net.rnmd.updateRemainingTime("
					+ estimatedReaminingTime + ")";
			RLog.d("=================injectRemainingTime ==" + updateTimerString);
			injectJavascriptWrapper(updateTimerString);
		}

	}

	void performOnUiThread(Runnable runnable) {
		// With a non-Activity context the runnable is dropped, so no script is injected.
		if (getContext() instanceof Activity) {
			((Activity) getContext()).runOnUiThread(runnable);
		}
	}

}
