/*
 * Prepares the owner's VPAID web view and starts loading the template page, then arms the template
 * error timer and the heartbeat and resume timeouts. run asks the owner to create the view,
 * installs its clients and settings for script-driven autoplay, chooses the template url and loads
 * it. TemplateChromeClient is handed this task so it can reach the owner's view and reporter. An
 * exception at any step is reported tagged setCustomWebView, and the steps after it are skipped.
 */
package com.brameno.ad.sdk.view;

import android.os.Build;
import android.view.View;

import com.brameno.ad.sdk.settings.RhythmAdParameters;
import com.brameno.ad.sdk.util.NoAdReason;
import com.brameno.ad.sdk.util.RLog;
import com.brameno.ad.sdk.util.Util;

import java.util.HashMap;

/**
 * Configures rhythmVpaidAdView and loads the template page. After initiateRhythmVpaidAdView runs,
 * nothing more happens if that view is null.
 */
public final class SetCustomWebViewTask implements Runnable {
    final RhythmVideoAdInternal owner;

    public SetCustomWebViewTask(RhythmVideoAdInternal owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        try {
            this.owner.initiateRhythmVpaidAdView();
            if (this.owner.rhythmVpaidAdView != null) {
                // Set before loadUrl, so the flag is already true when the first page load begins.
                this.owner.loadingFirstTime = true;
                this.owner.rhythmVpaidAdView.setVisibility(View.VISIBLE);
                this.owner.rhythmVpaidAdView.clearHistory();
                // Passing true also drops the disk cache, so the template is fetched again rather
                // than served from an earlier load.
                this.owner.rhythmVpaidAdView.clearCache(true);
                this.owner.rhythmVpaidAdView.setWebViewClient(this.owner.new AppWebViewClient((byte) 0));
                this.owner.rhythmVpaidAdView.setWebChromeClient(new TemplateChromeClient(this));
                this.owner.rhythmVpaidAdView.setHorizontalScrollBarEnabled(false);
                this.owner.rhythmVpaidAdView.setVerticalScrollBarEnabled(false);
                this.owner.rhythmVpaidAdView.getSettings().setNeedInitialFocus(false);
                this.owner.rhythmVpaidAdView.getSettings().setUserAgentString(this.owner.userAgent);
                this.owner.rhythmVpaidAdView.getSettings().setJavaScriptEnabled(true);
                this.owner.rhythmVpaidAdView.getSettings().setDomStorageEnabled(true);
                this.owner.rhythmVpaidAdView.getSettings().setLoadWithOverviewMode(true);
                Util.enableChromeDebugging();
                // setMediaPlaybackRequiresUserGesture exists only from API 17, hence the guard.
                // Turning it off lets the template start video without a tap.
                if (Build.VERSION.SDK_INT >= 17) {
                    this.owner.rhythmVpaidAdView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                }
                // A customVpaidUrl replaces vpaidTemplate only when getValidString returns
                // non-null and the result is not blank after trimming. For example, "  " leaves
                // the existing vpaidTemplate in place.
                if (!(RhythmAdParameters.getValidString(this.owner.rhythmAdParameters.customVpaidUrl) == null || RhythmAdParameters.getValidString(this.owner.rhythmAdParameters.customVpaidUrl).trim().length() <= 0)) {
                    this.owner.vpaidTemplate = RhythmAdParameters.getValidString(this.owner.rhythmAdParameters.customVpaidUrl);
                }
                RLog.d("=================loading vpaid template ==" + this.owner.vpaidTemplate);
                // With no template, nothing loads, no timeout is armed and
                // saveActivityOrientationBeforeAdOnscreen and initHeartbeatAndResumeTimeouts are
                // skipped.
                if (!Util.isNull(this.owner.vpaidTemplate)) {
                    this.owner.rhythmVpaidAdView.loadUrl(this.owner.vpaidTemplate);
                    // VideoStartTask clears this flag and dismisses the error timer once the video
                    // starts, so it stays true only while the template has not yet started.
                    this.owner.timeOut = true;
                    // The error timer is armed only when uiHashMap holds vpaidTimeoutSeconds.
                    // Without that key no timer starts, even though timeOut is true.
                    if (this.owner.uiHashMap != null && this.owner.uiHashMap.containsKey("vpaidTimeoutSeconds")) {
                        // Fallback used when the configured value does not parse. For example,
                        // "abc" is reported together with its raw text, and the timer still starts
                        // at 10.0 seconds.
                        double errTime = 10.0d;
                        String timeout = this.owner.uiHashMap.get("vpaidTimeoutSeconds");
                        try {
                            errTime = Double.parseDouble(timeout);
                        } catch (NumberFormatException ex) {
                            if (this.owner.rhythmVideoAd != null) {
                                this.owner.rhythmVideoAd.reportException(ex, "TAG_VPAID_TIMEOUT = " + timeout);
                            }
                        }
                        // These details travel with the timeout reason to startErrorTimer. The
                        // seconds value goes in as text, so 10.0 becomes "10.0".
                        HashMap<String, String> map = new HashMap<>();
                        map.put("Reason", "Timeout");
                        map.put("TimeOut", String.valueOf(errTime));
                        map.put("url", this.owner.vpaidTemplate);
                        map.put("Function", "setCustomWebView");
                        this.owner.startErrorTimer(errTime, NoAdReason.VPAID_TEMPLATE_TIMEOUT_ERROR.toString(), map);
                    }
                    this.owner.saveActivityOrientationBeforeAdOnscreen();
                    this.owner.initHeartbeatAndResumeTimeouts();
                }
            }
        } catch (Exception ex2) {
            if (this.owner.rhythmVideoAd != null) {
                this.owner.rhythmVideoAd.reportException(ex2, "&Function=setCustomWebView");
            }
        }
    }
}
