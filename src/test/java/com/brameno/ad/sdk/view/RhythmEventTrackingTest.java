/*
 * Builds a one-entry iframe tracker for the "start" event and runs startTracking from an activity.
 * It then checks that the shared static tracking WebView was created with the application as its
 * context, not the activity.
 */
package com.brameno.ad.sdk.view;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.brameno.ad.sdk.config.Tracking;
import com.brameno.ad.sdk.settings.RhythmAdParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RhythmEventTrackingTest {
    @Test
    public void theSharedIframeTrackingWebViewHoldsNoActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Tracking tracking = new Tracking();
        tracking.name = "frame";
        tracking.type = "iframe";
        tracking.url = "http://127.0.0.1:9/track/frame";
        tracking.timeInterval = "always";
        RhythmAdParameters parameters = new RhythmAdParameters(null);
        parameters.getTrackingHashMap().put("start", new ArrayList<Tracking>(Collections.singletonList(tracking)));
        // The static is reset so that this test creates the WebView itself instead of finding one
        // left by an earlier test.
        RhythmEventTracking.trackingWebView = null;

        new RhythmEventTracking(activity, null, parameters).startTracking("start", new HashMap<String, String>());
        // This runs the posted work that creates the WebView.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(activity.getApplication(), RhythmEventTracking.trackingWebView.getContext());
    }
}
