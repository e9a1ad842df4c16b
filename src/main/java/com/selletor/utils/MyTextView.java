/*
 * TextView whose font is chosen once, in the constructor, from the Font styleable's textFont
 * attribute, and applied by applyFont().
 */
package com.selletor.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.statussaverteam.statussaver.R;

public class MyTextView extends TextView {

    private int fontStyle;

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Font, 0, 0);
        try {
            // Reads the Font styleable's textFont; when it is unset the style is 2, which loads
            // p_regular.
            this.fontStyle = array.getInteger(R.styleable.Font_textFont, 2);
        } finally {
            // The TypedArray is recycled in finally so it is returned even if reading fails.
            array.recycle();
        }
        applyFont();
    }

    public void applyFont() {
        Typeface typeface;
        // 0 loads p_bold, 1 p_reg, 2 p_regular and 3 p_semibold; any other value passes null,
        // giving the default typeface. The asset is read again on each call.
        if (fontStyle == 0)
            typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/p_bold.ttf");
        else if (fontStyle == 1)
            typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/p_reg.ttf");
        else if (fontStyle == 2)
            typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/p_regular.ttf");
        else if (fontStyle == 3) {
            typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/p_semibold.ttf");
        } else {
            typeface = null;
        }
        setTypeface(typeface);
    }
}
