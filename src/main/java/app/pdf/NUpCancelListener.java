/*
 * Closes the dialog by cancelling it on a button click. The owner passed in is not stored.
 */
package app.pdf;

import android.content.DialogInterface;

import com.garsano.reader_scanner.PickResultHandler;

public class NUpCancelListener implements DialogInterface.OnClickListener {

    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    public NUpCancelListener(PickResultHandler owner) {
    }
}
