/*
 * Runs the debug crash-app action only after the user confirms it in the Spider.Debug confirmation
 * step.
 */
package com.cyreno.spider;

final class DebugCrashAppRunnable implements Runnable {
    @Override
    public void run() {
        Spider.Debug.doActionOnConfirmYes(Spider.Debug.debugCrashAppAction);
    }
}
