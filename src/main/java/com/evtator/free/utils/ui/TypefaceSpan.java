/*
 * Loads the font file named at construction from assets/fonts once. It then applies that font to
 * the paint both when the text is measured and when it is drawn.
 */
package com.evtator.free.utils.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Measures and draws the spanned text in a font from the app's assets/fonts.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    private final Typeface mTypeface;

    public TypefaceSpan(Context context, String typefaceName) {
        mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + typefaceName);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        // Setting the font for measuring as well keeps line widths in step with the glyphs that
        // are drawn.
        paint.setTypeface(mTypeface);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(mTypeface);
    }
}
