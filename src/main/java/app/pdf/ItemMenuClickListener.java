/*
 * Click handler for the overflow button of one row in the file organizer. It pops up the
 * poporganizer menu and acts on the chosen item, using the row's FileEntry and position captured
 * at construction, so each row needs its own listener. Rename builds a dialog and hands the actual
 * rename to owner.renameFile, and open delegates to PdfFileAdapter.openPdf. Share and print work
 * on the entry's content URI directly, and the remaining items pass the URI to
 * MainActivity.runOperation. Several branches cast owner.context to AppCompatActivity or
 * MainActivity. The print branch sets owner.documentSource and prints through owner.printAdapter.
 */
package app.pdf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.print.PrintManager;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.documentfile.provider.DocumentFile;

import app.pdf.common.PdfAction;

import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.io.RandomAccessSource;
import com.itextpdf.text.io.RandomAccessSourceFactory;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;

import com.garsano.reader_scanner.MainActivity;
import com.garsano.reader_scanner.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class ItemMenuClickListener implements View.OnClickListener {
    public final PdfFileAdapter owner;
    public final FileEntry entry;
    /**
     * Row index of the entry; it is only passed on to owner.renameFile.
     */
    public final int position;
    public ItemMenuClickListener(PdfFileAdapter owner, FileEntry entry, int position) {
        this.owner = owner;
        this.entry = entry;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // The wrapper applies mypopstyle to the popup alone, without changing the activity's
        // theme.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(owner.context, R.style.mypopstyle);
        PopupMenu popupMenu = new PopupMenu(wrapper, v);
        popupMenu.getMenuInflater().inflate(R.menu.poporganizer, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.rename:
                        // getName on this DocumentFile asks the content provider and may return
                        // null, which the branch below handles.
                        final DocumentFile documentFile = DocumentFile.fromSingleUri(owner.context,
                                Uri.parse(ItemMenuClickListener.this.entry.filePath));
                        AlertDialog.Builder builder = new AlertDialog.Builder(owner.context);
                        builder.setTitle(owner.context.getString(R.string.renfile));
                        final EditText input = new EditText(owner.context);
                        final String fileName = documentFile.getName();
                        // Without a name, no rename dialog is built and an error toast with the
                        // renamerr text is shown instead.
                        if (fileName == null) {
                            String renameError = owner.context.getString(R.string.renamerr);
                            // owner.context must be an instance of AppCompatActivity, or this cast throws
                            // ClassCastException.
                            View errorLayout = ((AppCompatActivity) owner.context).getLayoutInflater().inflate(R.layout.toast_layout, null);
                            TextView errorText = errorLayout.findViewById(R.id.txtsms);
                            errorText.setText(renameError);
                            errorText.setTextColor(Color.WHITE);
                            errorLayout.setPadding(5, 5, 5, 1);
                            Toast errorToast = new Toast(owner.context);
                            errorToast.setDuration(Toast.LENGTH_SHORT);
                            errorToast.setView(errorLayout);
                            errorToast.show();
                        } else {
                            // show the name without its four-character extension
                            input.setText(fileName.substring(0, Math.max(0, fileName.length() - 4)));
                            input.setInputType(InputType.TYPE_CLASS_TEXT);
                            builder.setView(input);
                            // The dialog only collects the new name. When OK is pressed,
                            // renameFile receives the edit field, the file, the entry, its
                            // position and the old name.
                            DialogInterface.OnClickListener listener = (dialog, which) -> owner.renameFile(input,
                                    documentFile, ItemMenuClickListener.this.entry, position, fileName, dialog, which);
                            builder.setPositiveButton("OK", listener);
                            // The shared singleton listener just cancels the dialog.
                            builder.setNegativeButton("Cancel", RenameCancelListener.INSTANCE);
                            builder.show();
                        }
                        break;
                    case R.id.open:
                        PdfFileAdapter.openPdf(owner, ItemMenuClickListener.this.entry);
                        break;
                    case R.id.share:
                        Uri shareUri = Uri.parse(ItemMenuClickListener.this.entry.filePath);
                        // A SecurityException from starting the share shows an error through
                        // ShowSecurityErrorTask on the UI thread.
                        try {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            // The MIME type comes from the content provider for this URI.
                            shareIntent.setType(owner.context.getContentResolver().getType(shareUri));
                            shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                            // Grants the receiving app read access to the content URI for this
                            // share.
                            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            owner.context.startActivity(shareIntent);
                        } catch (SecurityException e) {
                            ((MainActivity) owner.context).runOnUiThread(new ShowSecurityErrorTask(owner));
                        }
                        break;
                    case R.id.print:
                        Uri uri = Uri.parse(ItemMenuClickListener.this.entry.filePath);
                        // Stored on the shared adapter; a null result sends the code to the
                        // printerr branch below.
                        owner.documentSource = DocumentFile.fromSingleUri(owner.context, uri);
                        PrintManager printManager = (PrintManager) owner.context.getSystemService(Context.PRINT_SERVICE);
                        // For example, an app named "Reader" gives the job name "Reader Document".
                        String jobName = owner.context.getString(R.string.app_name) + " Document";
                        String message;
                        Toast toast;

                        if (owner.documentSource != null) {
                            // -1: readable, 300: password protected, 400: could not be opened
                            int pnum = 400;
                            try {
                                // The cast assumes the provider returns a FileInputStream, which
                                // getChannel needs. Any other stream type throws, the outer catch
                                // takes it, and pnum stays 400.
                                FileInputStream fis = (FileInputStream) owner.context.getContentResolver().openInputStream(uri);
                                try {
                                    FileChannel channel = fis.getChannel();
                                    RandomAccessSource source = new RandomAccessSourceFactory().createBestSource(channel);
                                    RandomAccessFileOrArray randomAccess = new RandomAccessFileOrArray(source);
                                    PdfReader reader = new PdfReader(randomAccess, null);
                                    // Restricting the reader to page 1 serves only as a probe that
                                    // the file opens without a password.
                                    reader.selectPages("1");
                                    reader.close();
                                    // Reached only when opening and selecting raised nothing.
                                    pnum = -1;
                                } catch (BadPasswordException ex) {
                                    pnum = 300;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    // The stream is closed on every path out of the inner try.
                                    fis.close();
                                }
                            } catch (Exception e) {
                                // Covers failures to open, cast or close the stream. pnum keeps
                                // whatever value it had, 400 if nothing was read.
                                e.printStackTrace();
                            }

                            // Only a value of -1 prints; the break leaves the switch at once.
                            if (pnum == -1) {
                                printManager.print(jobName, owner.printAdapter, null);
                                break;
                            } else {
                                // Both 300 and 400 show the printerrencrypted text, so a file that
                                // failed to open gets the same message as an encrypted one.
                                message = owner.context.getString(R.string.printerrencrypted);
                                View layout = ((AppCompatActivity) owner.context).getLayoutInflater().inflate(R.layout.toast_layout, null);
                                TextView text = layout.findViewById(R.id.txtsms);
                                text.setText(message);
                                text.setTextColor(Color.WHITE);
                                layout.setPadding(5, 5, 5, 1);
                                toast = new Toast(owner.context);
                                toast.setDuration(Toast.LENGTH_SHORT);
                                toast.setView(layout);
                                toast.show();
                            }
                        } else {
                            // Reached when fromSingleUri gave null, so no probe was attempted.
                            message = owner.context.getString(R.string.printerr);
                            View layout = ((AppCompatActivity) owner.context).getLayoutInflater().inflate(R.layout.toast_layout, null);
                            TextView text = layout.findViewById(R.id.txtsms);
                            text.setText(message);
                            text.setTextColor(Color.WHITE);
                            layout.setPadding(5, 5, 5, 1);
                            toast = new Toast(owner.context);
                            toast.setDuration(Toast.LENGTH_SHORT);
                            toast.setView(layout);
                            toast.show();
                        }

                        break;
                    // The remaining items pass the item's URI and a PdfAction value to
                    // runOperation. owner.context must be a MainActivity, or the cast throws.
                    case R.id.duplicate:
                        ((MainActivity) owner.context)
                                .runOperation(Uri.parse(ItemMenuClickListener.this.entry.filePath), PdfAction.COPY.value);
                        break;
                    case R.id.upcopy:
                        ((MainActivity) owner.context)
                                .runOperation(Uri.parse(ItemMenuClickListener.this.entry.filePath), PdfAction.NCOPY.value);
                        break;
                    case R.id.split:
                        ((MainActivity) owner.context)
                                .runOperation(Uri.parse(ItemMenuClickListener.this.entry.filePath), PdfAction.SPLIT.value);
                        break;
                    case R.id.arrpages:
                        ((MainActivity) owner.context)
                                .runOperation(Uri.parse(ItemMenuClickListener.this.entry.filePath), PdfAction.ARRPAGES.value);
                        break;
                    case R.id.extract:
                        ((MainActivity) owner.context)
                                .runOperation(Uri.parse(ItemMenuClickListener.this.entry.filePath), PdfAction.EXTRACT.value);
                        break;
                    case R.id.encrypt:
                        ((MainActivity) owner.context)
                                .runOperation(Uri.parse(ItemMenuClickListener.this.entry.filePath), PdfAction.ENCRYPT.value);
                        break;
                    case R.id.compress:
                        ((MainActivity) owner.context)
                                .runOperation(Uri.parse(ItemMenuClickListener.this.entry.filePath), PdfAction.COMPRESS.value);
                        break;
                }
                // Returns false for every item, handled or not, so the click is reported as not
                // consumed.
                return false;
            }
        });

        // The popup is anchored to the clicked view v.
        popupMenu.show();
    }
}
