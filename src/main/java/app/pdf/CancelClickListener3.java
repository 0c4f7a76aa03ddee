package app.pdf;

import android.content.DialogInterface;

public final class CancelClickListener3 implements DialogInterface.OnClickListener {
    /**
     * The listener holds no state, so this one shared instance serves every dialog.
     */
    public static final CancelClickListener3 INSTANCE = new CancelClickListener3();

    @Override
    public final void onClick(DialogInterface dialog, int i) {
        dialog.cancel();
    }

    private CancelClickListener3() {}
}
