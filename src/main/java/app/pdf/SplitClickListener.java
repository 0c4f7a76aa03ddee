package app.pdf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.itextpdf.text.io.RandomAccessSource;
import com.itextpdf.text.io.RandomAccessSourceFactory;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;

import com.garsano.reader_scanner.MainActivity;
import com.garsano.reader_scanner.PickResultHandler;
import com.garsano.reader_scanner.R;

import java.io.FileInputStream;
import java.nio.channels.FileChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Splits the selected PDF into parts of a fixed page count, written to a folder inside the chosen
 * tree. The work runs off the UI thread under the progress dialog.
 */
public class SplitClickListener implements DialogInterface.OnClickListener {
    /**
     * The {@link PickResultHandler} this listener belongs to.
     */
    public final PickResultHandler owner;
    public final EditText stepInput;
    public final Uri treeUri;

    @Override
    public void onClick(DialogInterface dialog, int which) {

        owner.activity.progressDialog.show();
        // The page step is read here and parsed in the task, so empty or non-numeric text is
        // reported as an error. Part starts run 1, 1+step, and so on; a step of 5 gives 1, 6, 11.
        final String stepText = stepInput.getText().toString();
        // A single worker thread runs the one split task.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.execute(new Runnable() {
            @Override
            public void run() {

                MainActivity activity = owner.activity;
                String password = activity.password;
                // Replaced by the root's path once the tree resolves. An error clears it, and then
                // no saved-path message is shown.
                String path = treeUri.getPath();
                try {
                    int step = Integer.parseInt(stepText);
                    DocumentFile root = DocumentFile.fromTreeUri(activity, treeUri);
                    DocumentFile splitDir = root.createDirectory("split_files");
                    path = root.getUri().getPath();
                    // The cast needs the content provider to return a FileInputStream. Any other
                    // stream type throws and is reported through ShowExceptionToast.
                    FileChannel channel = ((FileInputStream) activity.getContentResolver().openInputStream(activity.mUri))
                            .getChannel();
                    // the source type depends on the file size
                    RandomAccessSource bufferedSource = new RandomAccessSourceFactory().createBestSource(channel);
                    RandomAccessFileOrArray file = new RandomAccessFileOrArray(bufferedSource);
                    // An empty search text means no password, so null is passed instead of bytes.
                    PdfReader reader = new PdfReader(file, !password.equals("") ? password.getBytes() : null);
                    for (int start = 1; start <= reader.getNumberOfPages(); start += step) {
                        // falls back to the tree root when the sub-folder is missing
                        activity.writePageRange(start, step, reader, splitDir != null ? splitDir : root);
                    }
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    path = null;
                    activity.runOnUiThread(new ShowExceptionToast(activity, e));
                }

                final String savedPath = path;
                // Runs on the UI thread after both success and failure, so the progress dialog is
                // always dismissed.
                owner.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (owner.activity.progressDialog != null) {
                            if (owner.activity.progressDialog.isShowing()) {
                                owner.activity.progressDialog.dismiss();
                            }
                        }
                        if (savedPath == null) return;
                        String smsaved = owner.activity.getString(R.string.filesavedat) + savedPath;
                        LayoutInflater inflater = owner.activity.getLayoutInflater();
                        View view = inflater.inflate(R.layout.toast_layout, null);
                        TextView text = view.findViewById(R.id.txtsms);
                        text.setText(smsaved);
                        text.setTextColor(Color.WHITE);
                        view.setPadding(5, 5, 5, 1);
                        Toast toast = new Toast(owner.activity);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.setView(view);
                        toast.show();

                    }
                });
            }
        });
        // Shutdown lets the already queued task finish and then releases the thread.
        executor.shutdown();

    }

    /**
     * Creates new {@link DialogInterface.OnClickListener} instance.
     *
     * @param owner     the {@link PickResultHandler} this listener belongs to.
     * @param stepInput the field holding the split step.
     * @param treeUri   the chosen output directory tree.
     */
    public SplitClickListener(PickResultHandler owner, EditText stepInput, Uri treeUri) {
        this.owner = owner;
        this.stepInput = stepInput;
        this.treeUri = treeUri;
    }

}
