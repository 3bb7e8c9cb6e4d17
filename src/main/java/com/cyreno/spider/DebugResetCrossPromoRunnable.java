/*
 * Resets the cross-promotion message timer whenever this runnable is run.
 */
package com.cyreno.spider;

final class DebugResetCrossPromoRunnable implements Runnable {
    @Override
    public void run() {
        CrossPromoAppMessage.resetCrossPromoMessageTimer();
    }
}
