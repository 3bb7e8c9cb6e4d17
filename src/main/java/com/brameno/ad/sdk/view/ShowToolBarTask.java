/*
 * Runnable that reveals the owner's close toolbar when showCloseBar is set and a toolbar exists,
 * reporting any failure under showToolBar.
 */
package com.brameno.ad.sdk.view;

import android.view.View;

import com.brameno.ad.sdk.util.RLog;

final class ShowToolBarTask implements Runnable {
    /**
     * The owner's fields are read when run executes, not at construction, so the owner's state at
     * that moment decides.
     */
    final RhythmVideoAdInternal owner;

    ShowToolBarTask(RhythmVideoAdInternal owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        try {
            // Shows the close toolbar whenever showCloseBar is set. isBridgeAlive is only logged
            // here, not checked.
            if (owner.showCloseBar && owner.toolbar != null)
            {
                RLog.d(" =========== showToolBar() heart beat event did not return within 1 sec======= " + owner.isBridgeAlive);
                owner.toolbar.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ex) {
            // Exceptions are never rethrown, and with no rhythmVideoAd they are dropped silently.
            if (owner.rhythmVideoAd != null)
                owner.rhythmVideoAd.reportException(ex, "&Function=showToolBar");
        }
    }
}
