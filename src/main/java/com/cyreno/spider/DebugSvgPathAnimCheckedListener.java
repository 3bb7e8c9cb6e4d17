/*
 * Unchecks the SVG path checkbox passed in whenever the button it listens to becomes checked,
 * keeping two debug animation options apart; unchecking the watched button changes nothing.
 */
package com.cyreno.spider;

import android.widget.CheckBox;
import android.widget.CompoundButton;

final class DebugSvgPathAnimCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final CheckBox debugSVGPathAnimCheckBox;

    DebugSvgPathAnimCheckedListener(CheckBox debugSVGPathAnimCheckBox) {
        this.debugSVGPathAnimCheckBox = debugSVGPathAnimCheckBox;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            debugSVGPathAnimCheckBox.setChecked(false);
        }
    }
}
