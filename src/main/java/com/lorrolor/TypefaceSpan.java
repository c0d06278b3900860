/*
 * Span that draws its text in a font shipped under assets/fonts/, named by the headerFont string;
 * screens wrap their action bar titles in it. Loaded fonts are kept by name for the life of the
 * process, so switching tabs doesn't read the asset again. A name with no such asset falls back
 * to the default typeface instead of failing the screen.
 */
package com.lorrolor;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.Log;
import android.util.LruCache;

public class TypefaceSpan extends MetricAffectingSpan {

    private static final LruCache<String, Typeface> sTypefaceCache = new LruCache<>(8);

    private final Typeface mTypeface;

    public TypefaceSpan(Context context, String typefaceName) {
        Typeface typeface = sTypefaceCache.get(typefaceName);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/" + typefaceName);
                sTypefaceCache.put(typefaceName, typeface);
            } catch (RuntimeException e) {
                Log.w(getClass().getSimpleName(), "Font asset not found: fonts/" + typefaceName);
                typeface = Typeface.DEFAULT;
            }
        }
        mTypeface = typeface;
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    private void apply(TextPaint paint) {
        paint.setTypeface(mTypeface);
        // Subpixel positioning keeps custom fonts from looking cramped in the title.
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
