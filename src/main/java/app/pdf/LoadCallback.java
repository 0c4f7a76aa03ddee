package app.pdf;

import android.util.SizeF;

import app.scan.callback.PageChangeListener;

import com.garsano.reader_scanner.PdfViewActivity;
import com.itextpdf.text.io.RandomAccessSourceFactory;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Called when PDFView has laid out a document opened without a password: opens the same file with
 * iText as the activity's pdfDocument (annotations, text and saving read it), shows the file name,
 * and takes the size of the page shown as the base size of the overlay.
 */
public class LoadCallback implements PageChangeListener {
    public final PdfViewActivity activity;

    public LoadCallback(PdfViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void loadComplete(int pageCount) {
        try {
            FileChannel channel = ((FileInputStream) activity.getContentResolver().openInputStream(activity.fileUri)).getChannel();
            activity.pdfDocument = new PdfReader(new RandomAccessFileOrArray(new RandomAccessSourceFactory().createBestSource(channel)), password());
        } catch (IOException e) {
            e.printStackTrace();
        }
        activity.fileNameView.setText(activity.fileTitle);
        SizeF size = activity.pdfView.pdfFile.getPageSize(activity.pdfView.getCurrentPage());
        activity.pageBaseWidth = size.getWidth();
        activity.pageBaseHeight = size.getHeight();
    }

    /** The owner password iText opens the document with: none here. */
    protected byte[] password() {
        return null;
    }
}
