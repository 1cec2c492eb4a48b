/*
 * Checks two UI helpers with real fonts and bitmaps: the bold asset-font span on
 * OverviewActivity's action bar title, and RoundedTransformation, which leaves a bitmap's corners
 * transparent.
 */
package com.evtator.free.utils.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spanned;
import android.text.TextPaint;

import com.evtator.free.WithServer;
import com.evtator.free.activities.OverviewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** Native graphics, so that fonts are read and bitmaps drawn for real. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiTest extends WithServer {

    @Test
    public void actionBarTitleIsSpannedInBoldAssetFont() {
        OverviewActivity activity = Robolectric.buildActivity(OverviewActivity.class).setup().get();
        // The cast fails if the title was set as a plain String without spans.
        Spanned title = (Spanned) activity.getSupportActionBar().getTitle();
        TypefaceSpan[] spans = title.getSpans(0, title.length(), TypefaceSpan.class);
        assertEquals(1, spans.length);
        // getSpans returns any span overlapping the range, so this end check is what makes the
        // span reach the title's last character.
        assertEquals(title.length(), title.getSpanEnd(spans[0]));

        TextPaint paint = new TextPaint();
        // updateDrawState applies the span's typeface to the paint, and the paint's typeface then
        // shows whether bold was applied.
        spans[0].updateDrawState(paint);
        assertTrue(paint.getTypeface().isBold());
    }

    @Test
    public void roundedTransformationClearsCorners() {
        // Opaque red fills all 40 by 40 pixels, so any pixel the transformation leaves untouched
        // still reads exactly Color.RED.
        Bitmap source = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.RED);

        Bitmap rounded = new RoundedTransformation().transform(source);

        // The corners (0,0) and (39,39) lie outside the rounding and must be cleared, while the
        // centre (20,20) keeps its colour.
        assertEquals(Color.TRANSPARENT, rounded.getPixel(0, 0));
        assertEquals(Color.TRANSPARENT, rounded.getPixel(39, 39));
        assertEquals(Color.RED, rounded.getPixel(20, 20));
    }
}
