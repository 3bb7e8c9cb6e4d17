package com.manage.managesdk;

/**
 * Stand-in for the Manage ad network's InterstitialAd listener, an outside ad service whose SDK
 * part is not in this tree. The stand-in InterstitialAd calls it on the main thread.
 */
public interface InterstitialAdListener {

    /** Why a presented ad went away; the stand-in's ad can only be closed. */
    enum DisappearReason {
        CLOSED
    }

    void didCacheInterstitial();

    void popoverDidFailToLoadWithError(Exception e);

    void onRewardedAdFinished();

    void willDisappear(DisappearReason reason);

    void willAppear();
}
