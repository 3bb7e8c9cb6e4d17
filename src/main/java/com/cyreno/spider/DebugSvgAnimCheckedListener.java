/*
 * Unchecks the checkbox passed in whenever the button it listens to becomes checked, so the two
 * SVG debug options cannot both stay on; unchecking the watched button leaves the other box
 * unchanged.
 */
package com.cyreno.spider;

import android.widget.CheckBox;
import android.widget.CompoundButton;

final class DebugSvgAnimCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final CheckBox debugSVGAnimCheckBox;

    DebugSvgAnimCheckedListener(CheckBox debugSVGAnimCheckBox) {
        this.debugSVGAnimCheckBox = debugSVGAnimCheckBox;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            debugSVGAnimCheckBox.setChecked(false);
        }
    }
}
