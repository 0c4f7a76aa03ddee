/*
 * Feeds a RecyclerView with PDF file entries, shown as a list or a grid depending on the layout
 * manager's span count. Binding fills each row's name, thumbnail, date and size, and attaches
 * menu, check, click and long-click listeners that call back into this adapter. Renaming goes
 * through the document provider, then updates this adapter's items, the main activity's file list
 * and the file database together. printAdapter streams the file in documentSource to the print
 * framework, and openPdf hands a file path to the viewer activity.
 */
package app.pdf;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.GridLayoutManager;

import com.garsano.reader_scanner.MainActivity;
import com.garsano.reader_scanner.PdfViewActivity;
import com.garsano.reader_scanner.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class PdfFileAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter implements MainItemMoveCallback.MainMovableAdapter {

    public final GridLayoutManager layoutManager;
    public final DragStarter dragStarter;
    /**
     * Database of file records, through which renameFile updates a record.
     */
    public final FileDatabase fileDb;
    public ArrayList<FileEntry> items;
    public Context context;

    public int selectedCount = 0;
    /**
     * Last name typed into the rename field, untrimmed and without the extension.
     */
    public String enteredName = "";
    /**
     * File that printAdapter prints. onWrite reads its Uri, so it must be set before printing
     * starts.
     */
    public DocumentFile documentSource;


    public PdfFileAdapter(Context context, ArrayList<FileEntry> items, DragStarter dragStarter, GridLayoutManager layoutManager) {

        this.dragStarter = dragStarter;
        this.items = items;
        this.layoutManager = layoutManager;
        this.context = context;
        this.fileDb = new FileDatabase(context);

    }

    @Override
    public androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The same list_item layout is inflated for both view types, and viewType is not used
        // here.
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View row = layoutInflater.inflate(R.layout.list_item, parent, false);
        return new PdfItemHolder(row);

    }

    @Override
    public void onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position) {
        PdfItemHolder itemHolder = (PdfItemHolder) holder;

        FileEntry entry = items.get(position);
        final String fileName = entry.fileName;

        // Rows with a null name are left unchanged and show whatever the recycled holder last
        // held.
        if (fileName != null) {
            itemHolder.nameText.setText(fileName);

            if (entry.thumbnail != null) {
                // The thumbnail is stored as encoded image bytes and decoded on every bind.
                // Without bytes, a placeholder image is shown.
                Bitmap bitmap = BitmapFactory.decodeByteArray(entry.thumbnail, 0, entry.thumbnail.length);
                itemHolder.thumbnail.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
            } else
                itemHolder.thumbnail.setImageResource(R.drawable.nothumb);

            Calendar calendar = entry.modifyDate;
            Date modified = calendar.getTime();

            // The fixed US locale keeps month abbreviations in English whatever the device
            // language.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
            String dateString = dateFormat.format(modified);

            TextView modifiedView;
            String dateAndSize;
            // Any size string that begins with "0" is displayed as "1 Kb" instead.
            if (entry.fileSize.startsWith("0")) {
                Uri.parse(entry.filePath);

                modifiedView = itemHolder.modifiedText;
                dateAndSize = dateString + "   " + "1 Kb";
            } else {
                modifiedView = itemHolder.modifiedText;
                dateAndSize = dateString + "   " + entry.fileSize;
            }
            modifiedView.setText(dateAndSize);

            // These listeners capture this bind's entry and position, which stay fixed until the
            // row is bound again.
            itemHolder.moreButton.setOnClickListener(new ItemMenuClickListener(this, entry, position));
            itemHolder.selectBox.setChecked(entry.orderInList == 1);
            itemHolder.selectBox.setOnClickListener(new ItemCheckClickListener(this, entry));

            itemHolder.itemView.setOnLongClickListener(new ItemLongClickListener(this, itemHolder));

            itemHolder.itemView.setOnClickListener(new ItemClickListener(this, entry));
        }

    }

    /**
     * Starts the viewer with a custom action and puts the entry's path under the "fpath" extra. A
     * missing activity is only logged. A SecurityException shows an error through the main
     * activity, so on that path the context must be a MainActivity. Other failures are logged.
     */
    public static void openPdf(final PdfFileAdapter adapter, final FileEntry entry) {
        try {
            Intent intent = new Intent(adapter.context, PdfViewActivity.class);
            intent.setAction("com.garsano.ilovepdf_viewlistaction");
            intent.putExtra("fpath", entry.filePath);

            try {
                adapter.context.startActivity(intent);

            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        } catch (SecurityException e) {
            ((MainActivity) adapter.context).runOnUiThread(new ShowSecurityErrorTask(adapter));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        int count = items.size();
        return count;
    }

    /**
     * position is ignored. Returns LST (1) when layoutManager.getSpanCount() is 1, otherwise GRD (2).
     */
    @Override
    public int getItemViewType(int position) {

        ViewMode mode = ViewMode.LST;
        int spanCount = this.layoutManager.getSpanCount();

        if (spanCount == 1) {
            mode = ViewMode.LST;
        } else {
            mode = ViewMode.GRD;
        }

        return mode.value;
    }

    public void renameFile(EditText editText, DocumentFile documentFile, final FileEntry entry, final int pos, String oldName, DialogInterface dialog, int which) {
        enteredName = editText.getText().toString();
        // Empty or whitespace-only input does nothing: no rename and no toast.
        if (!enteredName.trim().equals("")) {
            try {
                // The new name is the trimmed input plus ".pdf", so "  report " gives
                // "report.pdf". A typed ".pdf" is not removed, so "a.pdf" becomes "a.pdf.pdf".
                StringBuilder newNameBuilder = new StringBuilder();
                newNameBuilder.append(enteredName.trim());
                newNameBuilder.append(".pdf");
                final String newName = newNameBuilder.toString();

                Uri fileUri = null;

                // Returns the renamed document's new Uri, or null when the provider reports no
                // result. A thrown exception goes to the catch below.
                fileUri = DocumentsContract.renameDocument(context.getContentResolver(), documentFile.getUri(), newName);

                Toast toast = null;
                Context context = this.context;
                String message = null;
                View toastLayout = null;
                TextView text = null;

                if (fileUri != null) {

                    StringBuilder entryNameBuilder = new StringBuilder();
                    entryNameBuilder.append(enteredName.trim());
                    entryNameBuilder.append(".pdf");
                    // The new entry keeps the date, size and thumbnail and takes the new name and
                    // Uri. It replaces the old entry at pos here and wherever equals() matches it
                    // in the main activity's list.
                    FileEntry fileEntry = new FileEntry(entry.modifyDate, entryNameBuilder.toString(), fileUri.toString(), entry.fileSize);
                    fileEntry.thumbnail = entry.thumbnail;
                    StringBuilder dbNameBuilder = new StringBuilder();
                    dbNameBuilder.append(enteredName.trim());
                    dbNameBuilder.append(".pdf");
                    this.items.set(pos, fileEntry);
                    Collections.replaceAll(((MainActivity) this.context).files, entry, fileEntry);
                    // oldName is the old name and identifies the row to update.
                    this.fileDb.updateFile(oldName, dbNameBuilder.toString(), fileUri.toString());
                    // tell the adapter's observers that the data set changed
                    notifyDataSetChanged();

                    // Success and failure build the same custom toast layout and differ only in
                    // the message string.
                    message = context.getString(R.string.updatesucc);
                    // Assumes context is an AppCompatActivity so its LayoutInflater can be used.
                    toastLayout = ((AppCompatActivity) context)
                            .getLayoutInflater().inflate(R.layout.toast_layout, null);

                    text = toastLayout.findViewById(R.id.txtsms);
                    text.setText(message);
                    text.setTextColor(Color.WHITE);

                    toastLayout.setPadding(5, 5, 5, 1);
                    toast = new Toast(context);
                } else {
                    toast = null;
                    message = context.getString(R.string.updatefail);
                    LayoutInflater inflater = ((AppCompatActivity) context)
                            .getLayoutInflater();
                    toastLayout = inflater.inflate(R.layout.toast_layout, null);

                    text = toastLayout.findViewById(R.id.txtsms);
                    text.setText(message);
                    text.setTextColor(Color.WHITE);

                    toastLayout.setPadding(5, 5, 5, 1);

                    toast = new Toast(context);

                }
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(toastLayout);
                toast.show();
            } catch (Exception e) {

                // Any exception from the rename or the updates after it shows the failure toast.
                // Changes made before the throw stay in place.
                String message = context.getString(R.string.updatefail);
                LayoutInflater inflater = ((AppCompatActivity) context)
                        .getLayoutInflater();
                View toastLayout = inflater.inflate(R.layout.toast_layout, null);

                TextView text = toastLayout.findViewById(R.id.txtsms);
                text.setText(message);
                text.setTextColor(Color.WHITE);

                toastLayout.setPadding(5, 5, 5, 1);

                Toast toast = new Toast(context);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(toastLayout);
                toast.show();

            }
        }

    }

    public PrintDocumentAdapter printAdapter = new PrintDocumentAdapter() {

        @Override
        public void onLayout(PrintAttributes oldAttributes,
                             PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal,
                             LayoutResultCallback callback,
                             Bundle extras) {


            // A cancelled layout is reported, and nothing else is done.
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }


            // Reports a fixed title and the document content type, with no page count. true tells
            // the framework the layout changed.
            PrintDocumentInfo info = new PrintDocumentInfo.Builder("Name of file").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();

            callback.onLayoutFinished(info, true);
        }

        @Override
        public void onWrite(PageRange[] pages,
                            ParcelFileDescriptor destination,
                            CancellationSignal cancellationSignal,
                            WriteResultCallback callback) {

            InputStream input = null;
            OutputStream output = null;

            try {

                input = context.getContentResolver().openInputStream(documentSource.getUri());
                output = new FileOutputStream(destination.getFileDescriptor());

                // Copies in 1 KB chunks. read() returns -1 at end of stream, and the > 0 test also
                // stops on a zero-byte read.
                byte[] buffer = new byte[1024];
                int bytesRead;

                while ((bytesRead = input.read(buffer)) > 0) {
                    output.write(buffer, 0, bytesRead);
                }


                // Reports all pages as written, whatever ranges were requested, because the whole
                // file was copied.
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});

            } catch (Exception e) {
                e.printStackTrace();
                callback.onWriteFailed(e.getMessage());
            } finally {
                // Streams are closed on both success and failure, and a close failure is only
                // logged.
                try {
                    if (input != null)
                        input.close();
                    if (output != null)
                        output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    };

    /**
     * These int values are what getItemViewType returns.
     */
    public enum ViewMode {
        LST(1),
        GRD(2);
        public final int value;

        private ViewMode(int value) {
            this.value = value;
        }
    }

    /**
     * Caches the row's child views, looked up once by id in the list_item layout.
     */
    public class PdfItemHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public ImageButton moreButton;
        public TextView modifiedText;
        public TextView nameText;
        public CheckBox selectBox;

        public PdfItemHolder(View itemView) {
            super(itemView);
            this.thumbnail = itemView.findViewById(R.id.imageView);
            this.moreButton = itemView.findViewById(R.id.btmore);
            this.modifiedText = itemView.findViewById(R.id.txt_moddate);
            this.nameText = itemView.findViewById(R.id.txt_filename);
            this.selectBox = itemView.findViewById(R.id.chk);
        }
    }

}
