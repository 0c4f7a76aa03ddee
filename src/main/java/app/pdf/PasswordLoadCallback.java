package app.pdf;

import android.graphics.Color;
import android.util.SizeF;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.scan.callback.ErrorListener;
import app.scan.callback.PageChangeListener;

import com.garsano.reader_scanner.PdfViewActivity;
import com.garsano.reader_scanner.R;
import com.itextpdf.text.io.RandomAccessSourceFactory;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Like LoadCallback, for a document opened with the password the user typed: iText opens it with
 * that password, and the page number controls, hidden while the password was asked, are shown.
 * A wrong password gives the error of a file that cannot be opened.
 */
public class PasswordLoadCallback implements PageChangeListener, ErrorListener {
    public final PdfViewActivity activity;

    public PasswordLoadCallback(PdfViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void loadComplete(int pageCount) {
        try {
            FileChannel channel = ((FileInputStream) activity.getContentResolver().openInputStream(activity.fileUri)).getChannel();
            activity.pdfDocument = new PdfReader(new RandomAccessFileOrArray(new RandomAccessSourceFactory().createBestSource(channel)), activity.password.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
        activity.fileNameView.setText(activity.fileTitle);
        SizeF size = activity.pdfView.pdfFile.getPageSize(activity.pdfView.getCurrentPage());
        activity.pageBaseWidth = size.getWidth();
        activity.pageBaseHeight = size.getHeight();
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
