/*
 * Shows the cross-promotion message if its own check decides it is needed, then closes the debug
 * menu.
 */
package com.cyreno.spider;

final class DebugShowCrossPromoRunnable implements Runnable {
    @Override
    public void run() {
        CrossPromoAppMessage.showCrossPromoMessageIfNeeded();
        Spider.Debug.menuDialog.dismiss();
    }
}
