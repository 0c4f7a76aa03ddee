package com.garsano.reader_scanner.scanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import b.d0.a.b_2;

public class ExtendedViewPager extends b_2 {

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A TouchImageView answers from its own horizontal scroll state with dx's sign flipped. Every
     * other view falls through to the superclass.
     */
    @Override
    public boolean c(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof TouchImageView ) {
            return ((TouchImageView) v).canScrollHorizontally(-dx);
        } else {
            return super.c(v, checkV, dx, x, y);
        }
    }
}
