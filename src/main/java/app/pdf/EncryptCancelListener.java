/*
 * Button listener that cancels the dialog it belongs to; cancelling dismisses it and fires any
 * cancel listener.
 */
package app.pdf;

import android.content.DialogInterface;

import com.garsano.reader_scanner.PickResultHandler;

public class EncryptCancelListener implements DialogInterface.OnClickListener {
    public EncryptCancelListener(PickResultHandler owner) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
