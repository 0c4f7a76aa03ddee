/*
 * Writes a copy of the activity's open PDF that keeps only the given pages, and returns the new
 * file to the caller of the activity. It reads the source URI from owner.activity.filePath, parses
 * it with iText, trims the reader to the page list and stamps the result into outputUri. On
 * success it switches to the UI thread to close the progress dialog, set RESULT_OK with the output
 * URI and finish.
 */
package app.pdf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.io.RandomAccessSource;
import com.itextpdf.text.io.RandomAccessSourceFactory;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;

import com.garsano.reader_scanner.SaveResultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ExportPagesTask implements Runnable {
    public final SaveResultHandler owner;
    public final List pages;
    public final Uri outputUri;
    public ExportPagesTask(SaveResultHandler owner, List pages, Uri outputUri) {
        this.owner = owner;
        this.pages = pages;
        this.outputUri = outputUri;
    }
    public void run() {
        try {
            InputStream input = owner.activity.getContentResolver()
                    .openInputStream(Uri.parse(owner.activity.filePath));

            // The whole input is read into memory before parsing, and the stream is closed
            // even if reading throws.
            RandomAccessSource source = new RandomAccessSourceFactory().createSource(input);

            RandomAccessFileOrArray randomAccess = new RandomAccessFileOrArray(source);
            // No password is given, so an encrypted file that needs one throws here and takes the
            // catch path below.
            PdfReader reader = new PdfReader(randomAccess, null);

            // Removes every page not named in the list from the reader before anything is written.
            reader.selectPages(pages);
            PdfStamper stamper = new PdfStamper(reader, owner.activity.getContentResolver().openOutputStream(outputUri));
            // Closing the stamper is what writes the trimmed document to the output stream.
            stamper.close();
        } catch (IOException | DocumentException e) {
            e.printStackTrace();
            // A failed export reports no result: the dialog closes and the organizer stays open.
            owner.activity.progressDialog.dismiss();
            return;
        }

        // setResult, finish and the dialog are touched from the UI thread, and only after the
        // output has been written.
        owner.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                owner.activity.progressDialog.dismiss();
                Intent intent = new Intent();
                // The caller reads the new document's URI from the "file" extra.
                intent.putExtra("file", outputUri.toString());
                owner.activity.setResult(Activity.RESULT_OK, intent);
                owner.activity.finish();
            }
        });
    }
}
