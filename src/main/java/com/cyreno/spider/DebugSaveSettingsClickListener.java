/*
 * Copies the debug settings dialog's checkboxes and number fields into the static Spider.Debug
 * flags when the dialog's button is pressed, then persists them. The constructor holds on to the
 * widgets so their values can be read at click time, not at the moment the dialog was built. The
 * listener ignores which button was pressed, so it should be attached only to the button that
 * saves.
 */
package com.cyreno.spider;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cyreno.sfl.common.Shared;

final class DebugSaveSettingsClickListener implements DialogInterface.OnClickListener {
    final CheckBox winHintCheckBox;
    final CheckBox fakeLongCheckBox;
    final CheckBox deviceTimeCheckBox;
    final CheckBox oldArchivesCheckBox;
    final CheckBox lastMonthCheckBox;
    final CheckBox displayFlurryCheckBox;
    final EditText fakeLongEditText;
    final EditText lastMonthEditText;
    final CheckBox testTapdaqCheckBox;
    final CheckBox debugWinningAnimationsCheckBox;
    final CheckBox debugSVGAnimCheckBox;
    final CheckBox debugSVGPathAnimCheckBox;

    /**
     * Receives the live dialog widgets; nothing is read from them until onClick runs.
     */
    DebugSaveSettingsClickListener(CheckBox winHintCheckBox, CheckBox fakeLongCheckBox, CheckBox deviceTimeCheckBox, CheckBox oldArchivesCheckBox, CheckBox lastMonthCheckBox, CheckBox displayFlurryCheckBox, EditText fakeLongEditText, EditText lastMonthEditText, CheckBox testTapdaqCheckBox, CheckBox debugWinningAnimationsCheckBox, CheckBox debugSVGAnimCheckBox, CheckBox debugSVGPathAnimCheckBox) {
        this.winHintCheckBox = winHintCheckBox;
        this.fakeLongCheckBox = fakeLongCheckBox;
        this.deviceTimeCheckBox = deviceTimeCheckBox;
        this.oldArchivesCheckBox = oldArchivesCheckBox;
        this.lastMonthCheckBox = lastMonthCheckBox;
        this.displayFlurryCheckBox = displayFlurryCheckBox;
        this.fakeLongEditText = fakeLongEditText;
        this.lastMonthEditText = lastMonthEditText;
        this.testTapdaqCheckBox = testTapdaqCheckBox;
        this.debugWinningAnimationsCheckBox = debugWinningAnimationsCheckBox;
        this.debugSVGAnimCheckBox = debugSVGAnimCheckBox;
        this.debugSVGPathAnimCheckBox = debugSVGPathAnimCheckBox;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Each checkbox state replaces the matching Spider.Debug flag, whatever it held before.
        Spider.Debug.winOnHint = winHintCheckBox.isChecked();
        Spider.Debug.fakeLongWinDealRequests = fakeLongCheckBox.isChecked();
        Spider.Debug.dailyUseDeviceTime = deviceTimeCheckBox.isChecked();
        Spider.Debug.dailyFakeOldArchives = oldArchivesCheckBox.isChecked();
        Spider.Debug.dailyFakeLastMonth = lastMonthCheckBox.isChecked();
        Spider.Debug.displayFlurryEvents = displayFlurryCheckBox.isChecked();
        // The field text goes to Shared.stringToInt with the current delay as the second argument,
        // and the field takes whatever that call returns; the month amount below is handled the
        // same way.
        Spider.Debug.fakeLongWinDealRequestsDelay = Shared.stringToInt(fakeLongEditText.getText().toString(), Spider.Debug.fakeLongWinDealRequestsDelay);
        Spider.Debug.dailyFakeLastMonthAmount = Shared.stringToInt(lastMonthEditText.getText().toString(), Spider.Debug.dailyFakeLastMonthAmount);
        Spider.Debug.useTestTapdaqTray = testTapdaqCheckBox.isChecked();
        Spider.Debug.debugWinningAnimations = debugWinningAnimationsCheckBox.isChecked();
        Spider.Debug.debugSVGAnimations = debugSVGAnimCheckBox.isChecked();
        Spider.Debug.debugSVGPathAnimations = debugSVGPathAnimCheckBox.isChecked();
        // Called after every field has been assigned, so the saved settings include all the values
        // just read.
        Spider.Debug.saveSettings();
    }
}
