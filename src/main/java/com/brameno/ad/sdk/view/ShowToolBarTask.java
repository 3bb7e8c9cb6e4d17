package com.brameno.ad.sdk.view;

import com.brameno.ad.sdk.util.RLog;

final class ShowToolBarTask implements Runnable {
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
                RLog.d((new StringBuilder(" =========== showToolBar() heart beat event did not return within 1 sec======= ")).append(owner.isBridgeAlive).toString());
                owner.toolbar.setVisibility(0);
            }
        }
        catch (Exception ex) {
            if (owner.rhythmVideoAd != null)
                owner.rhythmVideoAd.reportException(ex, "&Function=showToolBar");
        }
        return;
    }
}
