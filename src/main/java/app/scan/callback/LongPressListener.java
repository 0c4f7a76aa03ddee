/*
 * Callback that receives the MotionEvent of a long press.
 */
package app.scan.callback;

import android.view.MotionEvent;

public interface LongPressListener {

    void onLongPress(MotionEvent e);
}
