/*
 * Draws the source through a clamped bitmap shader into a rounded rectangle on a new, transparent
 * bitmap, then frees the source.
 */
package com.evtator.free.utils.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds the corners of an image, with a radius of a quarter of its
 * shorter side.
 */
public class RoundedTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        // For example, 200 by 100 pixels gives a radius of 25.
        float radius = Math.min(width, height) / 4f;

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);

        // Picasso requires a transformation that returns a new bitmap to recycle its source.
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        // Picasso adds this key to its cache key. One fixed key is enough because the radius
        // depends only on the image's own size.
        return "rounded";
    }
}
