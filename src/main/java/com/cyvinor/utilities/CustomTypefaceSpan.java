package com.cyvinor.utilities;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A TypefaceSpan that draws with the given Typeface (for example one loaded from assets) instead
 * of looking the family name up; the existing style is kept.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface newType;

    /**
     * type must not be null, because its style is read on every measure and draw.
     */
    public CustomTypefaceSpan(String family, Typeface type) {
        // The family goes only to the base class; drawing always uses newType.
        super(family);
        newType = type;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyCustomTypeFace(ds, newType);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyCustomTypeFace(paint, newType);
    }

    private static void applyCustomTypeFace(Paint paint, Typeface tf) {
        // A paint without a typeface counts as style 0 (normal).
        int oldStyle = paint.getTypeface() == null ? 0 : paint.getTypeface().getStyle();

        // Bold or italic the new face lacks is faked on the paint.
        int fake = oldStyle & ~tf.getStyle();
        // Example: an old style of BOLD_ITALIC (3) over a face with style BOLD (1) leaves fake as
        // 2, so only italic is faked.
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            // A negative skew leans the glyphs to the right.
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }
}
