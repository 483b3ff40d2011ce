/*
 * The pressed darkening is a colour filter that is set or cleared each time the drawable state
 * changes, so it tracks the pressed state with no touch listener.
 */
package com.brivibex.library.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that darkens while pressed.
 */
public class MaskImageView extends ImageView
{
    public MaskImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        if (isPressed())
        {
            // Alpha 96 of 255 gives about 38% black, and SRC_ATOP draws it only over the image's
            // opaque pixels.
            setColorFilter(Color.argb(96, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
        }
        else
        {
            clearColorFilter();
        }
    }
}
