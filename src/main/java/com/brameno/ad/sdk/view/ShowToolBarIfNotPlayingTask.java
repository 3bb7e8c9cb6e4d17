/*
 * Shows the owner's toolbar when the ad is not in the playing state, then stops the owner's
 * remaining-time check timer. Errors are reported under the showToolBarIfAdNotPlaying tag.
 */
package com.brameno.ad.sdk.view;

import android.view.View;

import com.brameno.ad.sdk.util.RLog;

final class ShowToolBarIfNotPlayingTask implements Runnable {
    final RhythmVideoAdInternal owner;

    ShowToolBarIfNotPlayingTask(RhythmVideoAdInternal owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        try {
            RLog.d(" =========== showToolBar() when adplaying not called======= ");
            if (owner.currentState != RhythmVideoAdInternal.State.playing && owner.toolbar != null) 
                owner.toolbar.setVisibility(View.VISIBLE);
            
            // The timer is stopped in every case, including while playing or when there is no
            // toolbar.
            owner.stopAdRemainingcheckTimer();
        }
        catch (Exception ex) {
            if (owner.rhythmVideoAd != null)
                owner.rhythmVideoAd.reportException(ex, "&Function=showToolBarIfAdNotPlaying");
        }
    }
}
