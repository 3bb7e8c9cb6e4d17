/*
 * Shows a fixed-size transparent web view that hosts a skip page and turns its script messages
 * into ad actions. The page calls onBridgeCalls through the object registered as rnmdBridgeCalls;
 * a clickSkip message whose skipped parameter parses as true either closes the expanded view of a
 * display ad or skips the ad, then clears the busy state. When a page whose URL equals
 * skipButtonUrl finishes, the view runs net.rnmd.initSkip(true) in it. SkipTemplateLoader loads
 * pages into webview.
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

public final class RhythmSkipView extends RelativeLayout {

	WebView webview = null;
	int height;
	int width;
	private LinearLayout parentLinearLayout;
	LinearLayout webviewLinearLayout;
	RhythmVideoAdInternal rhythmVideoAdInternal;
	/**
	 * The page's script reaches WebTimerInterface under this name.
	 */
	private final String TIMER_BRIDGE_NAME = "rnmdBridgeCalls";
	/**
	 * Compared for exact equality with each finished URL; only a match runs initSkip.
	 */
	String skipButtonUrl = "";

	public class WebTimerInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebTimerInterface(Context c) {
			mContext = c;
		}

		/** Handles a bridge call coming from the skip page */
		@JavascriptInterface
		public void onBridgeCalls(String message) {
			RLog.d("=================Skipp onBridgeCalls==" + message);
			try {
				// Empty messages, messages with no known event type and events other than
				// clickSkip are ignored.
				if (!Util.isNull(message)) {
					ClickHandler.ClickEventType eventType = ClickHandler.getEventType(message);
					if (eventType != null) {
						switch (eventType) {
						case clickSkip:
							String stringSkipped = ClickHandler.getQueryParameters(
									message, "skipped");
							if (!Util.isNull(stringSkipped)) {
								// Only a skipped value that parses as true acts; false or a
								// missing parameter leaves the ad running.
								if (Util.parseBooleanValue(stringSkipped)) {
									if (rhythmVideoAdInternal != null) {
										// A display ad outside DisplayState.DEFAULT goes through
										// removeExpandedViewBeforeAdClose; any other ad goes to
										// skipAd.
										if (rhythmVideoAdInternal.isDisplayAd
												&& rhythmVideoAdInternal.displayState != RhythmVideoAdInternal.DisplayState.DEFAULT) {
											rhythmVideoAdInternal
													.removeExpandedViewBeforeAdClose();
										} else {
											rhythmVideoAdInternal.skipAd("");
										}

										// The busy state is cleared after whichever branch ran.
										if (rhythmVideoAdInternal.rhythmVideoAd != null) {
											rhythmVideoAdInternal.rhythmVideoAd
													.clearBusyState();
										}
									}
								}
							}
							break;
						default:
							break;
						}
					}
				}
			} catch (Exception e) {
				if (rhythmVideoAdInternal != null
						&& rhythmVideoAdInternal.rhythmVideoAd != null) {
					rhythmVideoAdInternal.rhythmVideoAd.reportException(e);
				}
			}
		}
	}

	public RhythmSkipView(Context context,
			RhythmVideoAdInternal rhythmVideoAdInternal, int webViewWidth,
			int webViewHeight) {
		super(context);
		height = webViewHeight;
		width = webViewWidth;
		this.rhythmVideoAdInternal = rhythmVideoAdInternal;
		parentLinearLayout = new LinearLayout(context);
		webviewLinearLayout = new LinearLayout(context);
		LayoutParams parentLinearLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// One params object of width by height pixels is shared by the inner layout and the web
		// view, so both take the caller's size.
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
				width, height);
		parentLinearLayout.setLayoutParams(parentLinearLayoutParams);
		webviewLinearLayout.setLayoutParams(linearLayoutParams);
		webview = new WebView(context);
		webview.setLayoutParams(linearLayoutParams);
		webviewLinearLayout.addView(webview);
		parentLinearLayout.addView(webviewLinearLayout);

		setLayoutParams(parentLinearLayoutParams);
		addView(parentLinearLayout);

		webview.addJavascriptInterface(new WebTimerInterface(context),
				TIMER_BRIDGE_NAME);
		webview.setWebViewClient(new AppWebViewClient());

		if (webview != null) {
			webview.setHorizontalScrollBarEnabled(false);
			webview.setVerticalScrollBarEnabled(false);
			webview.setScrollContainer(false);
			webview.getSettings().setNeedInitialFocus(false);
			String customUserAgent = webview.getSettings().getUserAgentString();
			webview.getSettings().setUserAgentString(customUserAgent);
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setLoadWithOverviewMode(true);
			Util.enableChromeDebugging();
		}
		webview.setBackgroundColor(Color.TRANSPARENT);
		webview.setTag(RhythmConstants.UI_TAG_SKIP_WEBVIEW);
	}

	/**
	 * Returns the size given to the constructor, not a measured size.
	 */
	public int getSkipHeight() {
		return height;
	}

	public int getSkipWidth() {
		return width;
	}

	/**
	 * Performs the given {@link Runnable} on the UI thread.
	 * 
	 * @param run
	 *            the runnable to perform on the UI thread
	 */
	void performOnUiThread(Runnable run) {
		// For a context that is not an Activity the runnable is dropped, so initSkip is never
		// injected.
		if (getContext() instanceof Activity) {
			((Activity) getContext()).runOnUiThread(run);
		}
	}

	private final class AppWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			RLog.d("=================onPageStarted==" + url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			RLog.d("=================shouldOverrideUrlLoading==" + url);
			// Returning false keeps every link inside this web view.
			return false;
		}

		@Override
		public void onPageFinished(final WebView view, final String url) {
			super.onPageFinished(view, url);
			RLog.d("=================onPageFinished==" + url);
			try {
				if (url != null) {
					if (url.equals(skipButtonUrl)) {
						// The injection is posted, rechecks webview, and reports failures with the
						// injectJavascriptWrapper tag.
						performOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									if (webview != null) {
										webview.loadUrl(String.format(
												"javascript:%s",
												"net.rnmd.initSkip(true)"));
									}
								} catch (Exception e) {
									if (rhythmVideoAdInternal != null
											&& rhythmVideoAdInternal.rhythmVideoAd != null) {
										rhythmVideoAdInternal.rhythmVideoAd
												.reportException(
														e,
														"&Function=injectJavascriptWrapper");
									}
								}
							}
						});
					}
				}
			} catch (Exception e) {
				if (rhythmVideoAdInternal != null
						&& rhythmVideoAdInternal.rhythmVideoAd != null) {
					rhythmVideoAdInternal.rhythmVideoAd.reportException(e);
				}
			}
		}
	}

}
