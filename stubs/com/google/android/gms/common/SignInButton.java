package com.google.android.gms.common;

import android.content.Context;
import android.widget.Button;

/**
 * Stand-in for Google Play Services' SignInButton, an outside SDK not served by any registry: a
 * plain button labelled "Sign in"; the caller sets what a click does.
 */
public class SignInButton extends Button {
    public SignInButton(Context context) {
        super(context);
        setText("Sign in");
    }
}
