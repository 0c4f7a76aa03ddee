/*
 * Cancels the dialog whose button was clicked, whichever button index arrives.
 */
package app.pdf;

import android.content.DialogInterface;

import com.garsano.reader_scanner.PickResultHandler;

public class SplitCancelListener implements DialogInterface.OnClickListener {

    public SplitCancelListener(PickResultHandler pickResultHandler) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
