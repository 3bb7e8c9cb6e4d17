package com.google.android.gms.common;

import android.content.Context;
import android.util.TypedValue;
import android.widget.Button;

/**
 * Stand-in for Google Play Services' SignInButton, an outside SDK not served by any registry: a
 * plain button labelled "Sign in" whose word fits the height the caller gives it; the caller sets
 * what a click does.
 */
public class SignInButton extends Button {
    public SignInButton(Context context) {
        super(context);
        setText("Sign in");
        setPadding(0, 0, 0, 0);
        setMinHeight(0);
        setMinimumHeight(0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, h * 0.6f);
    }
}
