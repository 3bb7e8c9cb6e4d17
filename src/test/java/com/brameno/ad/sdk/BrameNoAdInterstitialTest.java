/*
 * Each test starts a new StandInAdServer and points the SDK's master config URL at it through a
 * system property, then drives BrameNoAdInterstitial.start and checks what comes back. Results are
 * collected by resultListener as "eventName extraInfo" strings. playAd takes one ad the whole way:
 * it waits for the video session, reports the template page as loaded, checks the script that
 * hands over the VAST, makes the bridge calls a template would make, builds BrameNoAdActivity from
 * the intent that was started, and checks that the single result arrives only once that screen is
 * destroyed.
 */
package com.brameno.ad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.webkit.WebView;

import com.brameno.ad.sdk.util.RhythmConstants;
import com.brameno.ad.sdk.view.RhythmVideoAdInternal;
import com.brameno.adserver.StandInAdServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * BrameNoAdInterstitial.start against the stand-in ad server: configuration, ad request, VAST
 * parse, BrameNoAdActivity, and the VPAID bridge calls a template's JavaScript would make
 * (Robolectric runs none), up to the result passed to the caller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BrameNoAdInterstitialTest {
    /**
     * These calls are sent in this order after startAd. The last one, onAdStopped, is what leaves
     * the ad screen finishing in playAd.
     */
    private static final String[] PLAYBACK = {"onAdStarted", "onAdImpression", "onAdVideoStart", "onAdVideoFirstQuartile",
            "onAdVideoMidpoint", "onAdVideoThirdQuartile", "onAdVideoComplete", "onAdStopped"};

    private StandInAdServer server;
    private Activity activity;
    /**
     * It is a synchronized list so that it can be added to from another thread while waitFor polls
     * it on the test thread.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<String>());
    private final RhythmAdResult resultListener = new RhythmAdResult() {
        public void onEvent(String eventName, String extraInfo) {
            results.add(eventName + " " + extraInfo);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = StandInAdServer.start(0);
        // This is set before any start call, so the SDK's configuration request goes to this
        // test's server.
        System.setProperty(BrameNoAd.MASTER_CONFIG_URL_PROPERTY, server.masterConfigUrl());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing it keeps the URL of a stopped server from reaching later tests in the same JVM.
        System.clearProperty(BrameNoAd.MASTER_CONFIG_URL_PROPERTY);
    }

    @Test
    public void inLineAdPlaysWithTrackingAndEndsWithAdStopped() throws Exception {
        server.serve(StandInAdServer.Vast.INLINE);
        playAd();
        for (String event : new String[] {"impression", "creativeView", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
            // The server is polled because the tracking requests arrive from other threads. A
            // beacon that fired twice before being checked would never equal 1, so that case times
            // out.
            waitFor("tracking " + event, () -> server.hits("/track/" + event) == 1);
        }
        assertEquals(0, server.hits("/track/error"));
    }

    @Test
    public void wrapperLeadsToInLineAdAndFiresTrackingOfBoth() throws Exception {
        server.serve(StandInAdServer.Vast.WRAPPER);
        playAd();
        // The wrapper's inline VAST is fetched exactly once. playAd has already checked that only
        // the inline document reaches the template script.
        assertEquals(1, server.hits("/vast-inline.xml"));
        // Both the wrapper's and the inline ad's beacons must fire, each exactly once.
        for (String event : new String[] {"wrapper-impression", "impression", "wrapper-firstQuartile", "firstQuartile", "complete"}) {
            waitFor("tracking " + event, () -> server.hits("/track/" + event) == 1);
        }
    }

    @Test
    public void emptyVastEndsInNoAd() throws Exception {
        // No serve call is made here, and the expected result is a single NO_AD error.
        new BrameNoAdInterstitial().start(activity, resultListener, Pair.create("placement", "level_end"));
        // After the first result arrives, the assertion also checks that no second event came with
        // it.
        waitFor("result", () -> !results.isEmpty());
        assertEquals(Collections.singletonList("AdError NO_AD"), results);
    }

    @Test
    public void unreachableServerEndsInNetworkError() throws Exception {
        // The server is stopped before the request, so the configuration fetch cannot connect.
        server.stop();
        new BrameNoAdInterstitial().start(activity, resultListener, Pair.create("placement", "level_end"));
        waitFor("result", () -> !results.isEmpty());
        assertEquals(Collections.singletonList("AdError NETWORK_ERROR"), results);
    }

    @Test
    public void aRequestWhileAnotherAdIsLoadingEndsInAdAlreadyExistsAndFreesItsCaller() throws Exception {
        BrameNoAdInterstitial first = new BrameNoAdInterstitial();
        // The looper is not run between this call and the next ones, so the first ad is still
        // loading when they are refused.
        first.start(activity, null, Pair.create("placement", "level_end"));
        try {
            BrameNoAdInterstitial second = new BrameNoAdInterstitial();
            second.start(activity, resultListener, Pair.create("placement", "level_end"));
            // The refused interstitial leaves the most recent dialog not showing.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            BrameNoAdEmbedded embedded = new BrameNoAdEmbedded();
            embedded.start(activity, resultListener, Pair.create("placement", "level_end"));
            assertFalse(embedded.mIsBusy);
            // There is no waiting before this check, so both refusals are reported synchronously,
            // inside start.
            assertEquals(Arrays.asList("AdError AD_ALREADY_EXISTS", "AdError AD_ALREADY_EXISTS"), results);
        } finally {
            // The first ad holds the SDK for the whole process; the other tests need it free.
            first.stop();
            // This runs the work that stop posted to the main looper before the next test starts.
            idle();
        }
    }

    private void playAd() throws Exception {
        BrameNoAdInterstitial interstitial = new BrameNoAdInterstitial();
        // start returns true when the request is accepted.
        assertTrue(interstitial.start(activity, resultListener, Pair.create("placement", "level_end")));
        final BrameNoAd ad = interstitial.mBrameNoAd;
        waitFor("video session", () -> ad.rhythmVideoAdInternal != null);

        // The ad view loads the VPAID template; once it has loaded, the VAST goes to its script.
        WebView adWebView = ad.findViewWithTag(RhythmConstants.UI_TAG_AD_WEBVIEW);
        ShadowWebView adWebViewShadow = shadowOf(adWebView);
        assertEquals(server.url("/vpaid.html"), adWebViewShadow.getLastLoadedUrl());
        // Robolectric's WebView loads no page, so the page-finished callback is called by hand,
        // with the same URL.
        adWebViewShadow.getWebViewClient().onPageFinished(adWebView, server.url("/vpaid.html"));
        idle();
        String loadCreative = adWebViewShadow.getLastEvaluatedJavascript();
        // The VAST text is passed to the template inside an xmlResponseArray.
        assertTrue(loadCreative, loadCreative.contains("net.rnmd.loadCreative({\"xmlResponseArray\":[\"<VAST"));
        assertTrue(loadCreative, loadCreative.contains("<InLine>") && !loadCreative.contains("<Wrapper>"));

        // AdLoaded: the interstitial starts the ad in BrameNoAdActivity.
        RhythmVideoAdInternal.WebAppInterface bridge =
                (RhythmVideoAdInternal.WebAppInterface) adWebViewShadow.getJavascriptInterface("rnmdBridgeCalls");
        // This bridge call carries the ad's length as an adDuration query parameter.
        bridge.onBridgeCalls("vpaid://onAdLoaded?adDuration=15");
        idle();
        // getNextStartedActivity removes the intent from the shadow's queue, so each intent is
        // read only once.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrameNoAdActivity.class.getName(), intent.getComponent().getClassName());
        assertNotNull(intent.getStringExtra("ipckey"));
        // setup runs the ad screen through create, start and resume, and that is what sends
        // startAd to the template.
        ActivityController<BrameNoAdActivity> adScreen = Robolectric.buildActivity(BrameNoAdActivity.class, intent).setup();
        assertEquals("javascript:net.rnmd.vpaid.startAd();", adWebViewShadow.getLastEvaluatedJavascript());

        // The looper is run after each call so that each call's posted handling finishes before
        // the next call is made.
        for (String call : PLAYBACK) {
            bridge.onBridgeCalls("vpaid://" + call);
            idle();
        }
        assertTrue(adScreen.get().isFinishing());
        // onAdStopped has finished the screen but has not yet reported anything.
        assertTrue(results.isEmpty());
        adScreen.pause().stop().destroy();
        // The trailing space is the empty extraInfo joined by resultListener.
        assertEquals(Collections.singletonList("AdStopped "), results);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds; the network work runs on other threads.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The wait gives up after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
            // The sleep gives the network threads time to progress between polls.
            Thread.sleep(20);
        }
    }
}
