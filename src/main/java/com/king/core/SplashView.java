package com.king.core;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * The view shown over the game while it starts.
 */
public class SplashView extends View {
    public SplashView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x3F, 0x1D, 0x6B));
    }
}
