/*
 * SeekBar subclass that adds no behaviour: each of its three constructors only passes its
 * arguments to SeekBar, giving it a distinct type.
 */
package com.cyvinor.extensions;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class VsslSeekBar extends SeekBar {

    public VsslSeekBar(Context context) {
        super(context);
    }

    public VsslSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VsslSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
