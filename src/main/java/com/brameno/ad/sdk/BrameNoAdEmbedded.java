/*
 * Embeds an ad view as a strip along one edge of an Activity's content area and reports how the
 * request ends. start() lays a full-size RelativeLayout over android.R.id.content, registers
 * AdLoaded, AdStopped and AdError listeners on a new BrameNoAd and calls initAd. On AdLoaded the
 * ad is started and added to that layout, sized by getAdSize() and placed by the "embedpos"
 * parameter. stop() runs on the UI thread, where it stops the ad, detaches the layout and clears
 * mIsBusy. Only one request runs per instance, because start() refuses while mIsBusy is set.
 */
package com.brameno.ad.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brameno.ad.sdk.util.NoAdReason;
import com.brameno.ad.sdk.util.RLog;

import java.util.HashMap;

public final class BrameNoAdEmbedded {
	BrameNoAd mBrameNoAd = null;
	Context mContext = null;
	RelativeLayout mEmbeddedLayout = null;
	/**
	 * Set by start() and cleared at the end of stop()'s UI work or by an AD_ALREADY_EXISTS error.
	 * While it is true, start() returns false.
	 */
	boolean mIsBusy = false; // False: we are not waiting a callback
	static final class ALIGNPOSITION {
		/**
		 * These are chosen from the "embedpos" value. Any value that is not top, left or right
		 * falls back to bottom.
		 */
		public static final int eAlignTop = 1, eAlignButtom = 2, eAlignLeft = 3, eAlignRight = 4;
	};

	/**
	 * Returns false for a null context or while a request is running. True only means initAd was
	 * issued, and the outcome arrives later through resultListner. The context must be an
	 * Activity, or the casts below throw.
	 */
	@SafeVarargs
	public final boolean start(Context context, final RhythmAdResult resultListner,
			Pair<String, String>... parameters) {
		if (context == null) {
			return false;
		} else if (mIsBusy) {
			return false;
		} else {
			mContext = context;
			int alignPosition = ALIGNPOSITION.eAlignButtom;
			// On the UI thread, runOnUiThread runs stop()'s work at once, so any earlier ad and
			// layout are gone before new ones are built. mIsBusy is set only after this call so
			// stop() does not clear it for the new request.
			stop();
			mIsBusy = true;

			mBrameNoAd = new BrameNoAd(context);
			if (mBrameNoAd == null)
				return false;
			// The listeners use this captured reference because stop() sets mBrameNoAd to null
			// before they remove themselves.
			final BrameNoAd startedAd = mBrameNoAd;

			HashMap<String, String> adParameters = new HashMap<String, String>();
			for (int i= 0; i < parameters.length; i++) {
				Pair<String, String> param = parameters[i];
				adParameters.put(param.first, param.second);
				// For example, ("embedpos", "left") gives eAlignLeft and ("embedpos", "center")
				// gives bottom. The last embedpos pair wins, and each pair is still passed on in
				// adParameters.
				if ("embedpos".equals(param.first) && param.second != null) {
					switch(param.second) {
						case "top":
							alignPosition = ALIGNPOSITION.eAlignTop;
							break;
						case "left":
							alignPosition = ALIGNPOSITION.eAlignLeft;
							break;
						case "right":
							alignPosition = ALIGNPOSITION.eAlignRight;
							break;
						default:
							alignPosition = ALIGNPOSITION.eAlignButtom;
							break;
		
					}
				}
			}
			
			// This copy exists because alignPosition is reassigned and so cannot be captured by
			// the listener.
			final int finalAlignPosition = alignPosition;

			// Add embedded layout to content window
			mEmbeddedLayout = new RelativeLayout(mContext);
			// The layout fills the content view so that the parent-alignment rules below put the
			// ad against the content's edges.
			RelativeLayout.LayoutParams props = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			mEmbeddedLayout.setLayoutParams(props);
			mEmbeddedLayout.requestLayout();

			ViewGroup contentView = ((ViewGroup)((Activity) mContext).findViewById(android.R.id.content));
			// If there is no content view, the layout is still created but never attached, so the
			// ad has nowhere visible to go.
			if (contentView != null) {
				contentView.addView(mEmbeddedLayout, props);
			}

			RhythmEventListener adLoadedListener = new RhythmEventListener() {
				public final void onEvent(final RhythmEvent event, HashMap<String, String> nullParams) {
					final String finalEventName = event.toString();
					((Activity) mContext).runOnUiThread(new Runnable() {
						public final void run() {
							try {
								RLog.d(finalEventName);
								if (mBrameNoAd != null) {
									// If we have a valid advertisement, start ad
									mBrameNoAd.startAd();

									// Set embedded layout
									BrameNoAd.AdSize sizeOfAd = mBrameNoAd.getAdSize();
									RelativeLayout.LayoutParams props_ad = null;
									// Top and bottom strips span the full width at the ad's
									// height. Left and right strips span the full height at the
									// ad's width.
									if(finalAlignPosition == ALIGNPOSITION.eAlignButtom) {
										props_ad = new RelativeLayout.LayoutParams(
												RelativeLayout.LayoutParams.MATCH_PARENT,
												sizeOfAd.height);
										props_ad.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
									}
									else if(finalAlignPosition == ALIGNPOSITION.eAlignTop) {
										props_ad = new RelativeLayout.LayoutParams(
												RelativeLayout.LayoutParams.MATCH_PARENT,
												sizeOfAd.height);
										props_ad.addRule(RelativeLayout.ALIGN_PARENT_TOP);
									}
									else if(finalAlignPosition == ALIGNPOSITION.eAlignLeft) {
										props_ad = new RelativeLayout.LayoutParams(
												sizeOfAd.width,
												RelativeLayout.LayoutParams.MATCH_PARENT);
										props_ad.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
									}
									else if(finalAlignPosition == ALIGNPOSITION.eAlignRight) {
										props_ad = new RelativeLayout.LayoutParams(
												sizeOfAd.width,
												RelativeLayout.LayoutParams.MATCH_PARENT);
										props_ad.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
									}

									if (props_ad != null) {
										mEmbeddedLayout.addView(mBrameNoAd, props_ad);
										mEmbeddedLayout.setVisibility(View.VISIBLE);
									}
								}
							} catch (Exception e) {
								if(mBrameNoAd != null) {
							    	mBrameNoAd.reportException(e);
								}
							}
						}
					});
				}
			};

			RhythmEventListener adStoppedListener = new RhythmEventListener() {
				public final void onEvent(RhythmEvent event, HashMap<String, String> nullParams) {
					try {
						String eventName = event.toString();
						RLog.d(eventName);
						// The layout is torn down before the caller hears the stop event, and the
						// event is reported with an empty extra-info string.
						stop();
						if (resultListner != null) {
							resultListner.onEvent(eventName, "");
						}
						startedAd.removeRhythmEventListeners();
					} catch (Exception e) {
						if(mBrameNoAd != null) {
					    	mBrameNoAd.reportException(e);
						}
					}
				}
			};

			RhythmEventListener adErrorListener = new RhythmEventListener() {
				public final void onEvent(RhythmEvent event, HashMap<String, String> parameters) {
					try {
						String eventName = event.toString();
						String extraInfo = "";
						// extraInfo stays empty unless the event carries an "errorCode" entry.
						if (!parameters.isEmpty()) {
							if (parameters.containsKey("errorCode")) { extraInfo = parameters.get("errorCode"); }
						}
						RLog.d(eventName + ": " + extraInfo);
						// AD_ALREADY_EXISTS leaves the ad in progress and this layout in place and
						// only frees this object for the next start(). Every other error tears
						// them down before the result is reported.
						if (!extraInfo.equals(NoAdReason.AD_ALREADY_EXISTS.toString())) {
							stop();
						} else {
							mIsBusy = false;
						}
						if (resultListner != null) {
							resultListner.onEvent(eventName, extraInfo);
						}
						startedAd.removeRhythmEventListeners();
					} catch (Exception e) {
						if(mBrameNoAd != null) {
					    	mBrameNoAd.reportException(e);
						}
					}
				}
			};

			mBrameNoAd.addRhythmEventListener(RhythmEvent.AdLoaded, adLoadedListener);
			mBrameNoAd.addRhythmEventListener(RhythmEvent.AdStopped, adStoppedListener);
			mBrameNoAd.addRhythmEventListener(RhythmEvent.AdError, adErrorListener);
			mBrameNoAd.initAd(adParameters);
			return true;
		}
	}
	
	/**
	 * Does nothing before the first start(). The teardown itself runs on the UI thread, so if
	 * called from another thread it finishes later.
	 */
	public final void stop() {
		if (mContext == null) {
			return;
		}
		((Activity) mContext).runOnUiThread(new Runnable() {
			public final void run() {
				try {
					// Stop and remove advertisement
					if (mBrameNoAd != null) {
						mBrameNoAd.stopAd();
						mBrameNoAd = null;
					}
					
					if(mEmbeddedLayout != null) {
						try {
							ViewGroup contentView = ((ViewGroup)((Activity) mContext).findViewById(android.R.id.content));
							if (contentView != null) {
								contentView.removeView(mEmbeddedLayout);
							}
						} catch (Exception e) {
							mBrameNoAd.reportException(e);
						}
						mEmbeddedLayout = null;
					}					
				} catch (Exception e) {
					if(mBrameNoAd != null) {
						mBrameNoAd.reportException(e);
					}
				}
				// This sits outside the try, so mIsBusy clears even if stopping the ad or removing
				// the layout throws.
				mIsBusy = false;
			}
		});
	}
}
