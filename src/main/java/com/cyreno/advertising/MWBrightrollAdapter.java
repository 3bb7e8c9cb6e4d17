package com.cyreno.advertising;

import android.app.Activity;

import com.brightroll.androidsdk.Ad;
import com.brightroll.androidsdk.AdDelegate;
import com.brightroll.androidsdk.RTB;

import org.json.JSONObject;

/**
 * MWBrightrollAdapter is an MWAdNetAdapter subclass. It provides the advertising network-specific
 * initialization, request, and display of the network's ad object. It also overrides the default
 * isAdReady() method and provides methods for handling the network's ad event callbacks.
 */
public class MWBrightrollAdapter extends MWAdNetAdapter implements AdDelegate {

	/**
	 * Static, so RTB.init runs at most once per process however many adapter instances call
	 * startNet().
	 */
	private static boolean started = false;

	protected boolean adReady;
	private int siteID;
	private Ad ad;

	/**
	 * Provides advertising network-specific initialization. It is called shortly after the adapter
	 * is instantiated. The net ID must be present and numeric; it is used as the site placement ID.
	 * @param configOptions - a JSON object containing custom config information for the ad network
	 */
	@Override
	public void adapterInit(JSONObject configOptions) {
		netName = "Brightroll";

		if (netID == null) {
			unusable = true;
			controller.logConfigError("netid is missing");
		}
		else {
			try {
				// If parsing fails, siteID keeps its default of 0 and the adapter is marked
				// unusable instead.
				siteID = Integer.parseInt(netID);
			}
			catch (Throwable e) {
				unusable = true;
				controller.logConfigError("netid must be numeric");
			}
		}
	}

	@Override
	public String getSDKVersion() {
		// The version is read from the ad object, so before the first request() the superclass
		// value is reported.
		return (ad != null ? ad.getVersion() : super.getSDKVersion());
	}

	@Override
	public boolean startNet() {
		if (!started) {
			started = true;
			RTB.init(activity);
		}
		return true;
	}

	/**
	 * Provides advertising network-specific ad request. A new ad is created and fetched only if
	 * there is no current ad.
	 * @return always true
	 */
	@Override
	public boolean request() {
		// While an ad exists (fetching, ready or on screen) a request does nothing. The ad is
		// cleared only by a fetch failure or a dismissal, and only then is a new one built.
		if (ad == null) {
			adReady = false;

			ad = new Ad();
			ad.setDelegate(this);
			ad.setSitePlacementId(siteID);
			ad.setHashesUserId(true);

			RTB rtb = ad.getRTB();
			rtb.setAppUrl(controller.appURL);
			rtb.setAppName(controller.appName);
			rtb.setHasPrivacyPolicy(true);
			rtb.setPaid(false);
			rtb.setAppCategories(new String[] {"Card Games", "Video & Computer Games"});

			ad.fetch();
		}
		return true;
	}

	@Override
	public boolean isAdReady() {
		// Both an ad object and its fetched flag are needed.
		return (ad == null ? false : adReady);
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
			// The flag is cleared before showing so a second display() returns false. The ad
			// object is kept until dismissal so request() won't fetch over it.
			adReady = false;
			ad.show();
			retval = true;
		}
		return retval;
	}

	/**
	 * Provides advertising network-specific handling of the current network's ad loaded callback.
	 */
	@Override
	public void adFetched(Ad fetchedAd) {
		adReady = true;
		requestSuccess();
	}

	/**
	 * Provides advertising network-specific handling of the current network's ad error callback.
	 */
	@Override
	public void adFetchFailed(Ad ad) {
		// Dropping the failed ad lets the next request() create a fresh one.
		this.ad = null;
		requestError();
	}

	/**
	 * Provides advertising network-specific handling of the current network's ad click callback.
	 */
	@Override
	public void adDidClick() {
	}

	/**
	 * Provides advertising network-specific handling of the current network's ad impression callback.
	 */
	@Override
	public void adDidImpression() {
	}

	/**
	 * Provides advertising network-specific handling of the current network's ad dismissed callback.
	 */
	@Override
	public void adDismissed(Ad ad) {
		this.ad = null;		// clear the ad so another one is loaded
		adDismissed();
	}

	// callback methods that are currently unused
	@Override
	public void adDidCompletion() {
	}
	
	@Override
	public void adDidFirstQuartile() {
	}
	
	@Override
	public void adDidMidpoint() {
	}
	
	@Override
	public void adDidThirdQuartile() {
	}

	@Override
	public Activity getAdActivity() {
		return activity;
	}
}
