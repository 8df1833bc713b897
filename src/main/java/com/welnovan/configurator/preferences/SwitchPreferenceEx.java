/*
 * Switch preference whose shorter constructors chain to the three-argument one, supplying the
 * platform switchPreferenceStyle when no style is given, and which adds no behavior of its own.
 */
package com.welnovan.configurator.preferences;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

public class SwitchPreferenceEx extends SwitchPreference {

    public SwitchPreferenceEx(Context context) {
        this(context, null);
    }

    public SwitchPreferenceEx(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.switchPreferenceStyle);
    }

    public SwitchPreferenceEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
