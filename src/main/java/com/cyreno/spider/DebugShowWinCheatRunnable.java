/*
 * Opens the debug win-cheat dialog whenever this runnable is run.
 */
package com.cyreno.spider;

final class DebugShowWinCheatRunnable implements Runnable {
    @Override
    public void run() {
        Spider.Debug.showWinCheatDialog();
    }
}
