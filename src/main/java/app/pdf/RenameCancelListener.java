/*
 * Stateless negative-button listener that cancels the dialog it is attached to. The constructor is
 * private, so INSTANCE is the only one and is shared by every rename dialog.
 */
package app.pdf;

import android.content.DialogInterface;

public final class RenameCancelListener implements DialogInterface.OnClickListener {
    public static final RenameCancelListener INSTANCE = new RenameCancelListener();

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        dialog.cancel();
    }

    private RenameCancelListener() {}
}
