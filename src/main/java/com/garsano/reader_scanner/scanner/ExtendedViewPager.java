/*
 * A ViewPager that asks a TouchImageView under a swipe whether it can still scroll horizontally,
 * letting the pager turn pages only when it cannot.
 */
package com.garsano.reader_scanner.scanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof TouchImageView ) {
            return ((TouchImageView) v).canScrollHorizontally(-dx);
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }
}
