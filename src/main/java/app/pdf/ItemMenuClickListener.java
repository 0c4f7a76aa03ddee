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

import androidx.appcompat.app.AlertController;

import b.b.k.g;
import b.b.k.j;
import b.b.n.c_2;
import b.b.o.v0;
import b.n.a.a_2;

import c.d.b.u0.d_2;
import c.d.b.u0.e_2;
import c.d.b.u0.l;
import c.d.b.w0.b4;
import c.d.b.w0.d3;

import com.garsano.reader_scanner.MainActivity;
import com.garsano.reader_scanner.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Click handler for an item's menu button. It shows a popup with rename, open, share, print and
 * file operations for the item at the given position.
 */
public class ItemMenuClickListener implements View.OnClickListener {
    public final PdfFileAdapter owner;
    public final FileEntry item;
    public final int position;
    public ItemMenuClickListener(PdfFileAdapter owner, FileEntry item, int position) {
        this.owner = owner;
        this.item = item;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // The popup is built on a context that carries the mypopstyle style.
        c_2 wrapper = new c_2(owner.context, R.style.mypopstyle);
        v0 popupMenu = new v0(wrapper, v);
        popupMenu.a().inflate(R.menu.poporganizer, popupMenu.b_4);
        popupMenu.e = new v0.b_2(){
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.rename:
                        // Rename works on the item's filePath parsed as a URI.
                        final a_2 documentFile = a_2.c(owner.context,
                                Uri.parse(ItemMenuClickListener.this.item.filePath));
                        g.a_2 builder = new g.a_2(owner.context);
                        builder.a.f = owner.context.getString(R.string.renfile);
                        final EditText input = new EditText(owner.context);
                        final String fileName = documentFile.d();
                        // With no display name the rename stops at a renamerr toast, and no dialog
                        // opens.
                        if (fileName == null) {
                            String renameError = owner.context.getString(R.string.renamerr);
                            // owner.context must be an instance of j, or this cast throws
                            // ClassCastException.
                            View errorLayout = ((j) owner.context).getLayoutInflater().inflate(R.layout.toast_layout, null);
                            TextView errorText = (TextView) errorLayout.findViewById(R.id.txtsms);
                            errorText.setText(renameError);
                            errorText.setTextColor(Color.WHITE);
                            errorLayout.setPadding(5, 5, 5, 1);
                            Toast errorToast = new Toast(owner.context);
                            errorToast.setDuration(Toast.LENGTH_SHORT);
                            errorToast.setView(errorLayout);
                            errorToast.show();
                        } else {
                            // show the name without its four-character extension
                            input.setText(fileName.substring(0, fileName.length() - 4));
                            // A name shorter than four characters makes the substring above throw
                            // StringIndexOutOfBoundsException.
                            input.setInputType(InputType.TYPE_CLASS_TEXT);
                            AlertController.b_2 params = builder.a;
                            params.s = input;
                            params.r = 0;
                            params.t = false;
                            // OK passes the edited text, file, item, position, original name and
                            // dialog to the adapter's renameFile. Cancel only cancels the dialog.
                            DialogInterface.OnClickListener listener = (dialog, which) -> owner.renameFile(input,
                                    documentFile, ItemMenuClickListener.this.item, position, fileName, dialog, which);
                            params.h = "OK";
                            params.i = listener;
                            params.j = "Cancel";
                            params.k = CancelClickListener3.INSTANCE;
                            builder.e();
                        }
                        break;
                    case R.id.open:
                        PdfFileAdapter.openPdf(owner, ItemMenuClickListener.this.item);
                        break;
                    case R.id.share:
                        Uri shareUri = Uri.parse(ItemMenuClickListener.this.item.filePath);
                        // A SecurityException from starting the share shows an error through
                        // ShareErrorTask on the UI thread.
                        try {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            // getType can return null for a URI the resolver cannot type, and the
                            // intent then carries no MIME type.
                            shareIntent.setType(owner.context.getContentResolver().getType(shareUri));
                            shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                            // Grants the receiving app read access to this one URI.
                            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            owner.context.startActivity(shareIntent);
                        } catch (SecurityException e) {
                            ((MainActivity) owner.context).runOnUiThread(new ShareErrorTask(owner));
                        }
                        break;
                    case R.id.print:
                        Uri uri = Uri.parse(ItemMenuClickListener.this.item.filePath);
                        owner.documentSource = a_2.c(owner.context, uri);
                        PrintManager printManager = (PrintManager) owner.context.getSystemService(Context.PRINT_SERVICE);
                        String jobName = owner.context.getString(R.string.app_name) + " Document";
                        String message;
                        Toast toast;

                        // When no document source is found, the probe is skipped and the printerr
                        // toast is shown.
                        if (owner.documentSource != null) {
                            // -1: readable, 300: password protected, 400: could not be opened
                            int pnum = 400;
                            try {
                                // Any failure here, including this cast, leaves pnum at 400.
                                FileInputStream fis = (FileInputStream) owner.context.getContentResolver().openInputStream(uri);
                                try {
                                    FileChannel channel = fis.getChannel();
                                    l source;
                                    // Same 64 MiB threshold as PageExporter: small files use d_2,
                                    // and larger ones use c.d.b.u0.j.
                                    int MAX_SIZE = 67108864;
                                    if (channel.size() <= MAX_SIZE)
                                        source = new d_2(channel);
                                    else
                                        source = new c.d.b.u0.j(channel);
                                    e_2 ms = new e_2(source);
                                    b4 document = new b4(ms);
                                    d3 src = new d3(document, null);
                                    src.a0("1");
                                    src.f();
                                    pnum = -1;
                                } catch (c.d.b.t0.a_2 ex) {
                                    pnum = 300;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Printing starts only when the probe ran to the end. Both 300 and 400
                            // show the printerrencrypted message.
                            if (pnum == -1) {
                                printManager.print(jobName, owner.printAdapter, null);
                                break;
                            } else {
                                message = owner.context.getString(R.string.printerrencrypted);
                                View layout = ((j) owner.context).getLayoutInflater().inflate(R.layout.toast_layout, null);
                                TextView text = (TextView) layout.findViewById(R.id.txtsms);
                                text.setText(message);
                                text.setTextColor(Color.WHITE);
                                layout.setPadding(5, 5, 5, 1);
                                toast = new Toast(owner.context);
                                toast.setDuration(Toast.LENGTH_SHORT);
                                toast.setView(layout);
                                toast.show();
                            }
                        } else {
                            message = owner.context.getString(R.string.printerr);
                            View layout = ((j) owner.context).getLayoutInflater().inflate(R.layout.toast_layout, null);
                            TextView text = (TextView) layout.findViewById(R.id.txtsms);
                            text.setText(message);
                            text.setTextColor(Color.WHITE);
                            layout.setPadding(5, 5, 5, 1);
                            toast = new Toast(owner.context);
                            toast.setDuration(Toast.LENGTH_SHORT);
                            toast.setView(layout);
                            toast.show();
                        }

                        break;
                    // The remaining items pass the item's URI and an Operation value to
                    // runOperation. owner.context must be a MainActivity, or the cast throws.
                    case R.id.duplicate:
                        ((MainActivity) owner.context)
                                .runOperation(Uri.parse(ItemMenuClickListener.this.item.filePath), Operation.COPY.value);
                        break;
                    case R.id.upcopy:
                        ((MainActivity) owner.context)
                                .runOperation(Uri.parse(ItemMenuClickListener.this.item.filePath), Operation.NCOPY.value);
                        break;
                    case R.id.split:
                        ((MainActivity) owner.context)
                                .runOperation(Uri.parse(ItemMenuClickListener.this.item.filePath), Operation.SPLIT.value);
                        break;
                    case R.id.arrpages:
                        ((MainActivity) owner.context)
                                .runOperation(Uri.parse(ItemMenuClickListener.this.item.filePath), Operation.ARRPAGES.value);
                        break;
                    case R.id.extract:
                        ((MainActivity) owner.context)
                                .runOperation(Uri.parse(ItemMenuClickListener.this.item.filePath), Operation.EXTRACT.value);
                        break;
                    case R.id.encrypt:
                        ((MainActivity) owner.context)
                                .runOperation(Uri.parse(ItemMenuClickListener.this.item.filePath), Operation.ENCRYPT.value);
                        break;
                    case R.id.compress:
                        ((MainActivity) owner.context)
                                .runOperation(Uri.parse(ItemMenuClickListener.this.item.filePath), Operation.COMPRESS.value);
                        break;
                }
                return false;
            }
        };

        popupMenu.b();
    }
}
