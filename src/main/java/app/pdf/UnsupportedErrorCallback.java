package app.pdf;

import com.google.android.gms.tasks.OnFailureListener;

import com.garsano.reader_scanner.PdfViewActivity;

public class UnsupportedErrorCallback implements OnFailureListener {
    public final PdfViewActivity activity;
    public final String filePath;

    public UnsupportedErrorCallback(PdfViewActivity activity, String filePath) {
        this.activity = activity;
        this.filePath = filePath;
    }

    @Override
    public void onFailure(Exception e) {
        PdfViewActivity.addFreeText(activity, "und", filePath);
    }
}
