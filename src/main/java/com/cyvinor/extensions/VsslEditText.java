/*
 * EditText whose two XML constructors apply the vsslFont and vsslKern attributes through
 * VsslTextView.applyFontAndKern; the code-only constructor has no attributes to read, so it leaves
 * the default face and spacing.
 */
package com.cyvinor.extensions;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class VsslEditText extends EditText {

    public VsslEditText(Context context) {
        super(context);
    }

    public VsslEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        VsslTextView.applyFontAndKern(this, attrs);
    }

    public VsslEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        VsslTextView.applyFontAndKern(this, attrs);
    }
}
