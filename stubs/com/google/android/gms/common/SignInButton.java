// Stand-in for Google sign-in's SignInButton (a plain view in the layout).
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class SignInButton extends FrameLayout {
    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
