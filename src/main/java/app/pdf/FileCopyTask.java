/*
 * Copies the document at the activity's mUri to destUri on whatever thread runs it, then records
 * the new file and refreshes the list on the UI thread. A SecurityException shows a custom toast
 * with the seerror message, and other I/O errors log and show the shared process error toast. No
 * record is added unless the whole copy completes.
 */
package app.pdf;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garsano.reader_scanner.MainActivity;
import com.garsano.reader_scanner.PickResultHandler;
import com.garsano.reader_scanner.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopyTask implements Runnable {
    public final Uri destUri;
    public final PickResultHandler host;

    public FileCopyTask(PickResultHandler host, Uri destUri) {
        this.host = host;
        this.destUri = destUri;
    }

    @Override
    public void run() {
        // mUri is read when run() starts, not at construction. Both streams are closed on every path.
        try (InputStream in = host.activity.getContentResolver().openInputStream(host.activity.mUri);
             OutputStream out = host.activity.getContentResolver().openOutputStream(destUri)) {

            // Copies in 4096-byte chunks, so memory use does not grow with the file size.
            byte[] buffer = new byte[4096];
            int read;

            // read returns the count it filled, which can be less than the buffer size, and -1 at
            // end of stream; only that count is written.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            out.flush();
            out.close();
            in.close();

            // Posted to the UI thread because the adapter refresh must run there.
            host.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.addFileRecord(host.activity, destUri);
                    host.activity.adapter.notifyDataSetChanged();
                }
            });

        } catch (final SecurityException e) {
            host.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Activity activity = host.activity;
                    String message = activity.getString(R.string.seerror);
                    LayoutInflater inflater = activity.getLayoutInflater();
                    // Inflated without a parent, so the toast takes the view as laid out by
                    // toast_layout and its own padding below.
                    View toastView = inflater.inflate(R.layout.toast_layout, null);
                    TextView text = toastView.findViewById(R.id.txtsms);
                    text.setText(message);
                    text.setTextColor(Color.WHITE);
                    toastView.setPadding(5, 5, 5, 1);
                    Toast toast = new Toast(activity);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(toastView);
                    toast.show();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            host.activity.runOnUiThread(new ShowProcessErrorToast(host.activity));
        }
    }
}
