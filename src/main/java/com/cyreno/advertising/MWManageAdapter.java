package com.cyreno.advertising;

import com.manage.managesdk.InterstitialAd;
import com.manage.managesdk.InterstitialAdListener;

import org.json.JSONObject;

/**
 * MWManageAdapter is an MWAdNetAdapter subclass. It provides the advertising network-specific
 * initialization, request, and display of the network's ad object. It also overrides the default
 * isAdReady() method and provides methods for handling the network's ad event callbacks.
 */
public class MWManageAdapter extends MWAdNetAdapter implements InterstitialAdListener {

	private InterstitialAd ad;

	/**
	 * Provides advertising network-specific initialization. It is called shortly after the adapter
	 * is instantiated. The net ID must be present.
	 * @param configOptions - a JSON object containing custom config information for the ad network
	 */
	@Override
	public void adapterInit(JSONObject configOptions) {
		netName = "Manage";

		if (netID == null) {
			unusable = true;
			controller.logConfigError("netid is missing");
		}
	}

	@Override
	public String getSDKVersion() {
		// Static call, so the version is available before any interstitial exists.
		return InterstitialAd.getSDKVersion();
	}

	@Override
	public boolean startNet() {
		return true;
	}

	/**
	 * Provides advertising network-specific ad request. The interstitial is created on first use
	 * and then loaded.
	 * @return always true
	 */
	@Override
	public boolean request() {
		// The interstitial and its listener are created once and then reused. load() is called on
		// every request, including when an ad is already loaded.
		if (ad == null) {
			ad = new InterstitialAd(activity, netID);
			ad.setInterstitialAdListener(this);
		}
		ad.load();
		return true;
	}

	@Override
	public boolean isAdReady() {
		// Readiness comes from the SDK's own state; this adapter keeps no flag of its own.
		return (ad == null ? false : ad.isReady());
	}

	/**
	 * Provides advertising network-specific ad display.
	 * @return true if an ad was ready and is shown
	 */
	@Override
	public boolean display() {
		boolean retval = false;

		if (isAdReady()) {
			controller.setNoStartStop();	// ignore any stop/start callbacks
			ad.presentAd();
			retval = true;
		}
		return retval;
	}

	/**
	 * Provides advertising network-specific handling of the current network's ad loaded callback.
	 */
	@Override
	public void didCacheInterstitial() {
		requestSuccess();
	}

	/**
	 * Provides advertising network-specific handling of the current network's ad error callback.
	 */
	@Override
	public void popoverDidFailToLoadWithError(Exception e) {
		// Stored first so the message is already set when requestError() runs.
		requestErrorMsg = e.getMessage();
		requestError();
	}

	/**
	 * Provides advertising network-specific handling of the current network's rewarded ad finished callback.
	 */
	@Override
	public void onRewardedAdFinished() {
	}

	/**
	 * Provides advertising network-specific handling of the current network's ad dismissed callback.
	 */
	@Override
	public void willDisappear(DisappearReason reason) {
		// The ad object is kept for the next load(). Every disappear reason is treated as a
		// dismissal.
		adDismissed();
	}

	// callback methods that are currently unused
	@Override
	public void willAppear() {
	}
}
