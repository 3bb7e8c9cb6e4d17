/*
 * Shows an ad behind a non-cancelable "Loading..." progress dialog and reports how the request
 * ends. start() needs at least one parameter pair. It shows the dialog, registers AdLoaded,
 * AdStarted, AdStopped and AdError listeners, then calls initAd. AdLoaded starts the ad on the UI
 * thread, AdStarted closes the dialog, and AdStopped or AdError stop the ad and notify
 * resultListner. mIsBusy marks both a request in flight and a dialog on screen, so every dismissal
 * is guarded by it.
 */
package com.brameno.ad.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Pair;

import com.brameno.ad.sdk.util.NoAdReason;
import com.brameno.ad.sdk.util.RLog;

import java.util.HashMap;

public final class BrameNoAdInterstitial {
	BrameNoAd mBrameNoAd = null;
	private ProgressDialog mProgress = null;
	/**
	 * True from start() until AdStarted, an error or stop(). While it is true, start() refuses new
	 * requests.
	 */
	private Boolean mIsBusy = false; // true: we are waiting a callback
	private Context mContext = null;

	@SafeVarargs
	public final Boolean start(Context context, final RhythmAdResult resultListner, final Pair<String, String>... parameters) {
		if (context == null) {
			return false;
		} else if (parameters.length == 0) {
			return false;
		} else if (mIsBusy) {
			return false;
		} else {
			mContext = context;
			// Clears any earlier ad, which is safe here because mIsBusy is already known to be
			// false.
			stop();
			mBrameNoAd = new BrameNoAd(context);
			if (mBrameNoAd == null)
				return false;
			// The listeners remove themselves through this reference because stop() nulls
			// mBrameNoAd.
			final BrameNoAd startedAd = mBrameNoAd;
			mIsBusy = true;
			mProgress = new ProgressDialog(context);
			mProgress.setMessage("Loading...");
			// The dialog cannot be cancelled by the user, so only AdStarted, an error or stop()
			// close it.
			mProgress.setCancelable(false);
			mProgress.show();

			HashMap<String, String> adParameters = new HashMap<String, String>();
			for (Pair<String, String> param : parameters) {
				adParameters.put(param.first, param.second);
			}
			
			RhythmEventListener adLoadedListener = new RhythmEventListener() {
				public final void onEvent(final RhythmEvent event, HashMap<String, String> nullParams) {
					RLog.d(event.toString());
					((Activity) context).runOnUiThread(new Runnable() {
						public final void run() {
							if(mBrameNoAd != null) {
						    	try {
									mBrameNoAd.startAd();
								} catch (Exception e) {
									if(mBrameNoAd != null) {
										mBrameNoAd.reportException(e);
									}
								}
					    	}
						}
					});
				}
			};

			RhythmEventListener adStartedListener = new RhythmEventListener() {
				public final void onEvent(RhythmEvent event, HashMap<String, String> nullParams) {
					try {
						RLog.d(event.toString());
						// The check stops the dialog being dismissed twice when an error or stop()
						// has already closed it.
						if (mIsBusy) {
							mIsBusy = false;
							mProgress.dismiss();
						}
					} catch (Exception e) {
						if(mBrameNoAd != null) {
					    	mBrameNoAd.reportException(e);
						}
					}
				}
			};

			RhythmEventListener adCompletedListener = new RhythmEventListener() {
				public final void onEvent(RhythmEvent event, HashMap<String, String> nullParams) {
					try {
						String eventName = event.toString();
						RLog.d(eventName);
						// The dialog and ad are cleared before the caller receives the stop event,
						// which carries empty extra info.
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
						// AD_ALREADY_EXISTS leaves the ad in progress untouched and only closes
						// this request's dialog. Other errors stop this request's ad first.
						if (!extraInfo.equals(NoAdReason.AD_ALREADY_EXISTS.toString())) {
							stop();
						} else if (mIsBusy) {
							mIsBusy = false;
							mProgress.dismiss();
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
			mBrameNoAd.addRhythmEventListener(RhythmEvent.AdStarted, adStartedListener);
			mBrameNoAd.addRhythmEventListener(RhythmEvent.AdStopped, adCompletedListener);
			mBrameNoAd.addRhythmEventListener(RhythmEvent.AdError, adErrorListener);
			mBrameNoAd.initAd(adParameters);
			return true;
		}
	}

	/**
	 * Does nothing before the first start(). Its work runs on the UI thread, where it dismisses
	 * the dialog only if a request is still busy, then stops and drops the ad.
	 */
	public final void stop() {
		if (mContext == null) {
			return;
		}
		((Activity) mContext).runOnUiThread(new Runnable() {
			public final void run() {
				try {
					if (mIsBusy) {
						mIsBusy = false;
						mProgress.dismiss();
					}
					if (mBrameNoAd != null) {
						mBrameNoAd.stopAd();
						mBrameNoAd = null;
					}
				} catch (Exception e) {
					if(mBrameNoAd != null) {
						mBrameNoAd.reportException(e);
					}
				}
			}
		});
	}
}
