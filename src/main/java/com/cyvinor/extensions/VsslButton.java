/*
 * Button whose two XML constructors style their text from the vsslFont and vsslKern attributes
 * through VsslTextView.applyFontAndKern, while the code-only constructor has no attributes and
 * keeps the defaults.
 */
package com.cyvinor.extensions;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class VsslButton extends Button {

    public VsslButton(Context context) {
        super(context);
    }

    public VsslButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        VsslTextView.applyFontAndKern(this, attrs);
    }

    public VsslButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        VsslTextView.applyFontAndKern(this, attrs);
    }
}
