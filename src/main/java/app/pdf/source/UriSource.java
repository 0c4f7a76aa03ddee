package app.pdf.source;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

/**
 * A document for PDFView, read through the ContentResolver from its Uri.
 */
public class UriSource {
    public final Uri uri;

    public UriSource(Uri uri) {
        this.uri = uri;
    }

    public ParcelFileDescriptor open(Context context) throws IOException {
        return context.getContentResolver().openFileDescriptor(uri, "r");
    }
}
