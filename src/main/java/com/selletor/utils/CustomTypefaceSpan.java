/*
 * Span that sets a font loaded from the app's fonts asset folder, a fixed color and subpixel text
 * positioning on the paint used both to measure and to draw text. Typefaces are kept in a static
 * cache shared by all instances, so each asset is read once while it stays cached.
 */
package com.selletor.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class CustomTypefaceSpan extends MetricAffectingSpan {

    /**
     * No sizeOf() override, so the limit of 12 counts entries: loading a thirteenth font evicts
     * the least recently used one.
     */
    private static android.support.v4.util.LruCache<String, Typeface> fontCache = new android.support.v4.util.LruCache<>(12);
    private Typeface typeface;
    private int color;
    private Context context;

    public CustomTypefaceSpan(Context context, String fontLocation, int color) {
        // The asset is read only when fontCache.get returns null, and the result is then passed back
        // to fontCache under the same name. For example, "x.ttf" loads fonts/x.ttf.
        this.typeface = CustomTypefaceSpan.fontCache.get(fontLocation);
        if (this.typeface == null) {
            this.typeface =
                    Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                            String.format("fonts/%s", fontLocation));
            CustomTypefaceSpan.fontCache.put(fontLocation, this.typeface);
        }
        this.color = color;
        this.context = context;
    }

    @Override
    public void updateDrawState(TextPaint drawState) {
        drawState.setTypeface(this.typeface);
        drawState.setColor(this.color);
        drawState.setFlags(drawState.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        // Applying the same settings while measuring keeps measured widths matching the drawn
        // text.
        paint.setTypeface(this.typeface);
        paint.setColor(this.color);
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
