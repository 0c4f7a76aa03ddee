/*
 * Downloads a URL into a local file on a background thread, then posts a DownloadUiUpdate to the
 * owning MainActivity's UI thread with the outcome. Only an HTTP 200 response is copied, and any
 * other result deletes the target file before the UI update runs.
 */
package com.garsano.reader_scanner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask implements Runnable {
    public final MainActivity owner;

    public final String url;

    public final File file;

    public DownloadTask(MainActivity owner, String url, File file) {
        this.owner = owner;
        this.url = url;
        this.file = file;
    }

    @Override
    public void run() {
        boolean success = false;
        String url = this.url;
        File file = this.file;

        try {
            final URL address = new URL(url);
            final HttpURLConnection connection = (HttpURLConnection) address.openConnection();
            connection.connect();
            // Redirects, errors and other status codes skip the copy, so success stays false and
            // the file is deleted below.
            if (connection.getResponseCode() == 200) {
                // download the file
                try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(file)) {

                    // The copy uses a 1 MiB buffer, and each read writes only the count bytes it
                    // filled.
                    byte[] data = new byte[1048576];
                    connection.getContentLength();
                    int count;

                    // The loop ends when read returns -1 at end of stream, and also on a read of
                    // 0.
                    while ((count = input.read(data)) > 0) {
                        output.write(data, 0, count);
                    }
                }

                // Reached only after both streams were closed without an exception. Bad URLs
                // and I/O errors leave success false.
                success = true;
            }
            connection.disconnect();
        } catch (final Exception ignored) {
        }
        // A failed copy leaves no partial file behind.
        if (!success) file.delete();
        // This runs on every path, including exceptions, so the progress dialog is always
        // dismissed by DownloadUiUpdate.
        owner.runOnUiThread(new DownloadUiUpdate(this,success));
    }
}
