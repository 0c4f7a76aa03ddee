package app.pdf;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.scan.callback.ErrorListener;

import com.garsano.reader_scanner.PdfViewActivity;
import com.garsano.reader_scanner.R;

/**
 * Like LoadCallback, for a document opened with the password the user typed: iText opens it with
 * that password, and the page number controls, hidden while the password was asked, are shown.
 * A wrong password gives the error of a file that cannot be opened.
 */
public class PasswordLoadCallback extends LoadCallback implements ErrorListener {

    public PasswordLoadCallback(PdfViewActivity activity) {
        super(activity);
    }

    @Override
    protected byte[] password() {
        return activity.password.getBytes();
    }

    @Override
    public void loadComplete(int pageCount) {
        super.loadComplete(pageCount);
        activity.pageNumInput.setVisibility(View.VISIBLE);
        activity.label.setVisibility(View.VISIBLE);
    }

    @Override
    public void onError(Throwable err) {
        View layout = activity.getLayoutInflater().inflate(R.layout.toast_layout, null);
        TextView text = layout.findViewById(R.id.txtsms);
        text.setText(activity.getString(R.string.openerr));
        text.setTextColor(Color.WHITE);
        layout.setPadding(5, 5, 5, 1);
        Toast toast = new Toast(activity);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
        PdfViewActivity.hideEditControls(activity);
    }
}
