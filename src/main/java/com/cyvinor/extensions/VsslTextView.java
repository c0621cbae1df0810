/*
 * TextView whose XML constructors style text from the vsslFont and vsslKern attributes through
 * applyFontAndKern, which VsslButton and VsslEditText also call; the code-only constructor has no
 * attributes and skips it.
 */
package com.cyvinor.extensions;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cyvinor.R;
import com.cyvinor.utilities.Utilities;

public class VsslTextView extends TextView {

    public VsslTextView(Context context) {
        super(context);
    }

    public VsslTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFontAndKern(this, attrs);
    }

    public VsslTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFontAndKern(this, attrs);
    }

    /**
     * Applies the vsslFont and vsslKern attributes from XML (see attrs.xml); each is applied only
     * when it is given. Shared by VsslButton and VsslEditText.
     */
    static void applyFontAndKern(TextView view, AttributeSet attrs) {
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, R.styleable.VsslText);

        if (a.hasValue(R.styleable.VsslText_vsslFont)) {
            // The default 1 is never returned here, since hasValue has already confirmed the
            // attribute is set.
            int fontEnum = a.getInt(R.styleable.VsslText_vsslFont, 1);
            view.setTypeface(Utilities.getFontTypefaceFromEnum(view.getContext(), fontEnum));
        }

        if (a.hasValue(R.styleable.VsslText_vsslKern)) {
            // getTextSize is in pixels, so dividing by scaledDensity gives sp: 48 px at a
            // scaledDensity of 3 is 16 sp, which getKernValue_em uses with the kern to get the em
            // value setLetterSpacing expects.
            float textSizeSp = view.getTextSize() / view.getResources().getDisplayMetrics().scaledDensity;
            float kern = a.getFloat(R.styleable.VsslText_vsslKern, 0);
            view.setLetterSpacing((float) Utilities.getKernValue_em(textSizeSp, kern));
        }

        // recycle hands the TypedArray back to the framework, so it must come after the last read.
        a.recycle();
    }
}
