/*
 * Applies custom fonts to text. styleText wraps a whole string in a coloured CustomTypefaceSpan
 * for use as dialog text. applyTabFont walks a TabLayout's view tree and sets a font taken from
 * the assets on the tab labels.
 */
package com.selletor.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.support.design.widget.TabLayout;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontUtils {
    public static SpannableString styleText(Context context, String text, @ColorInt int color) {
        SpannableString styledText = new SpannableString(text);
        // The span runs from 0 to the length, so all the text shares one typeface and colour.
        // EXCLUSIVE_EXCLUSIVE means text inserted later at either edge is not styled.
        styledText.setSpan(new CustomTypefaceSpan(context, "p_regular.ttf", color), 0, styledText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styledText;
    }

    public static void applyTabFont(TabLayout tabLayout, AssetManager assets) {
        // Assumes the TabLayout's first child is the ViewGroup that holds one ViewGroup per tab.
        // Only direct TextView children of each tab are restyled; deeper views are not visited.
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    Typeface typeface = Typeface.createFromAsset(assets, "fonts/p_reg.ttf");
                    ((TextView) tabViewChild).setTypeface(typeface);
                }
            }
        }
    }
}
