package app.reader.core;

import com.garsano.reader_scanner.R;

/**
 * The attributes CustomView reads from its layout, in the order of its indexes.
 */
public final class Styleable {
    public static final int[] customview = R.styleable.customview;
}
