// Stand-in for Google Play services' SignInButton: a plain view group (the code only walks its children).
package com.google.android.gms.common;

import android.content.Context;
import android.widget.FrameLayout;

public class SignInButton extends FrameLayout {
    public SignInButton(Context context) {
        super(context);
    }
}
