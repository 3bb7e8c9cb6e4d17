/*
 * Swaps the cross-promotion A/B test variant, then closes the debug menu dialog.
 */
package com.cyreno.spider;

final class DebugSwapTapdaqVariantRunnable implements Runnable {
    @Override
    public void run() {
        ABTestCrossPromoTapdaq.swapVariant();
        Spider.Debug.menuDialog.dismiss();
    }
}
