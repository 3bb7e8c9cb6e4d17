package com.brameno.ad.sdk.view;

/**
 * The screen that shows a full-screen ad; the ad closes it when it ends.
 */
public interface VideoAdActivityListener {
    void closeActivity();
}
