/*
 * Sets the daily challenge archive to offer eleven previous months, then closes the debug menu
 * dialog.
 */
package com.cyreno.spider;

import com.cyreno.sfl.dailychallenge.DailyChallengeArchive;

final class DebugSetPreviousMonthsRunnable implements Runnable {
    @Override
    public void run() {
        DailyChallengeArchive.instance().setAvailablePreviousMonths(11);
        Spider.Debug.menuDialog.dismiss();
    }
}
