package app.pdf.common;

import android.content.DialogInterface;

import com.garsano.reader_scanner.MainActivity;

/**
 * Cancel button of the password dialog: closes it, and the action is not run.
 */
public class PasswordCancelListener implements DialogInterface.OnClickListener {

    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * activity is accepted but not stored. The click only cancels the dialog.
     */
    public PasswordCancelListener(MainActivity activity) {
    }
}
