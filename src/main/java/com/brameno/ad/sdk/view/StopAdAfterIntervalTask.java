/*
 * Waits 500 milliseconds on the running thread, then calls stopAd with an empty string. An
 * interrupt only shortens the wait and is logged, so the stop still happens.
 */
package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.util.RLog;

final class StopAdAfterIntervalTask implements Runnable {
    final RhythmVideoAdInternal owner;
    final int interval;

    StopAdAfterIntervalTask(RhythmVideoAdInternal owner)
    {
        this.owner = owner;
        interval = 500;
    }

    public final void run()
    {
        try {
            Thread.sleep(interval);
        }
        catch (InterruptedException e) {
            RLog.d("stopAdAfterInterval InterruptedException: " + e);
        }
        owner.stopAd("");
    }
}
