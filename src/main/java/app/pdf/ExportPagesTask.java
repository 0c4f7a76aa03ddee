package app.pdf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import c.d.b.k;
import c.d.b.u0.a_2;
import c.d.b.u0.n;
import c.d.b.w0.b4;
import c.d.b.w0.d3;
import c.d.b.w0.m3;

import com.garsano.reader_scanner.PageOrganizerActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Writes the chosen pages of the activity's file to outputUri. Then, on the UI thread, it
 * dismisses the progress dialog and finishes with RESULT_OK.
 */
public class ExportPagesTask implements Runnable {
    public final PageOrganizerActivity.SaveResultHandler owner;
    public final List pages;
    public final Uri outputUri;
    public ExportPagesTask(PageOrganizerActivity.SaveResultHandler owner, List pages, Uri outputUri) {
        this.owner = owner;
        this.pages = pages;
        this.outputUri = outputUri;
    }
    public void run() {
        try {
            InputStream fis = owner.activity.getContentResolver()
                    .openInputStream(Uri.parse(owner.activity.filePath));

            a_2 ms;
            try {
                // The whole input is read into memory before parsing, and the finally block closes
                // the stream even if reading throws.
                byte[] buffer = n.c(fis);
                ms = new a_2(buffer);
            } finally {
                try {
                    fis.close();
                } catch (IOException ignore) {}
            }

            b4 document = new b4(ms);
            // The source is opened without a password.
            d3 src = new d3(document, null);

            src.b0(pages);
            m3 tool = new m3(src, owner.activity.getContentResolver().openOutputStream(outputUri));
            tool.b();
        } catch (IOException | k e) {
            e.printStackTrace();
        }

        // This also runs after a caught IOException or k, so the caller still receives RESULT_OK
        // and the output URI.
        owner.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                owner.activity.progressDialog.dismiss();
                Intent intent = new Intent();
                intent.putExtra("file", outputUri.toString());
                owner.activity.setResult(Activity.RESULT_OK, intent);
                owner.activity.finish();
            }
        });
    }
}
