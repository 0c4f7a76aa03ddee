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

/**
 * List/grid adapter over the file entries, also accepting item moves through MainMovableAdapter.
 */
public class PdfFileAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter implements MainItemMoveCallback.MainMovableAdapter {

    public final GridLayoutManager layoutManager;
    public final DragStarter dragStarter;
    public final FileDatabase fileDb;
    public ArrayList<FileEntry> items;
    public Context context;

    public int selectedCount = 0;
    public String enteredName = "";
    public DocumentFile documentSource;


    public PdfFileAdapter(Context context, ArrayList<FileEntry> items, DragStarter dragStarter, GridLayoutManager layoutManager) {

        this.dragStarter = dragStarter;
        this.items = items;
        this.layoutManager = layoutManager;
        this.context = context;
        // Each adapter opens its own FileDatabase.
        this.fileDb = new FileDatabase(context);

    }

    /**
     * Every view type inflates the same list_item layout.
     */
    @Override
    public androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View row = layoutInflater.inflate(R.layout.list_item, parent, false);
        return new PdfItemHolder(row);

    }

    /**
     * An entry with a null fileName leaves the recycled holder as it was, still showing the
     * previous row's content and listeners.
     */
    @Override
    public void onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position) {
        PdfItemHolder itemHolder = (PdfItemHolder) holder;

        FileEntry entry = items.get(position);
        final String fname = entry.fileName;

        if (fname != null) {
            itemHolder.nameText.setText(fname);

            if (entry.thumbnail != null) {
                // The thumbnail bytes are decoded again on every bind.
                Bitmap bmp = BitmapFactory.decodeByteArray(entry.thumbnail, 0, entry.thumbnail.length);
                itemHolder.thumbnail.setImageDrawable(new BitmapDrawable(context.getResources(), bmp));
            } else
                itemHolder.thumbnail.setImageResource(R.drawable.nothumb);

            Calendar calendar = entry.modifyDate;
            Date mdate = calendar.getTime();

            // Locale.US keeps month names in English whatever the device language.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
            String dateString = sdf.format(mdate);

            TextView tv;
            String fileSizeinfo;
            // Any size text beginning with "0" is shown as "1 Kb". For example, "0 Kb" becomes "1
            // Kb".
            if (entry.fileSize.startsWith("0")) {
                Uri.parse(entry.filePath);

                tv = itemHolder.modifiedText;
                fileSizeinfo = dateString + "   " + "1 Kb";
            } else {
                tv = itemHolder.modifiedText;
                fileSizeinfo = dateString + "   " + entry.fileSize;
            }
            tv.setText(fileSizeinfo);

            // These listeners capture position at bind time; they are not updated if rows move
            // without a rebind.
            itemHolder.moreButton.setOnClickListener(new ItemMenuClickListener(this, entry, position));
            // orderInList == 1 marks the entry as checked.
            itemHolder.selectBox.setChecked(entry.orderInList == 1);
            itemHolder.selectBox.setOnClickListener(new ItemCheckClickListener(this, entry));

            itemHolder.itemView.setOnLongClickListener(new ItemLongClickListener(this, itemHolder));

            itemHolder.itemView.setOnClickListener(new ItemClickListener(this, entry));
        }

    }

    /**
     * Launch failures are only logged. The SecurityException branch assumes context is a
     * MainActivity.
     */
    public static void openPdf(final PdfFileAdapter po, final FileEntry entry) {
        try {
            Intent i = new Intent(po.context, PdfViewActivity.class);
            i.setAction("com.garsano.ilovepdf_viewlistaction");
            i.putExtra("fpath", entry.filePath);

            try {
                po.context.startActivity(i);

            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        } catch (SecurityException e) {
            ((MainActivity) po.context).runOnUiThread(new ShowSecurityErrorTask(po));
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
        int lm = this.layoutManager.getSpanCount();

        if (lm == 1) {
            mode = ViewMode.LST;
        } else {
            mode = ViewMode.GRD;
        }

        return mode.value;
    }

    /**
     * Blank or whitespace-only input does nothing. The name is trimmed and ".pdf" is always
     * appended, so "a.pdf" becomes "a.pdf.pdf".
     */
    public void renameFile(EditText editText, DocumentFile documentFile, final FileEntry entry, final int pos, String f_path, DialogInterface dialog, int which) {
        enteredName = editText.getText().toString();
        if (!enteredName.trim().equals("")) {
            try {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(enteredName.trim());
                stringBuilder.append(".pdf");
                final String newname = stringBuilder.toString();

                Uri fileUri = null;

                // A null result or an exception both lead to the failure toast, with the list and
                // database unchanged.
                fileUri = DocumentsContract.renameDocument(context.getContentResolver(), documentFile.getUri(), newname);

                Toast toast = null;
                Context context = this.context;
                String smsString = null;
                View toastLayout = null;
                TextView txt = null;

                if (fileUri != null) {

                    StringBuilder stringBuilder1 = new StringBuilder();
                    stringBuilder1.append(enteredName.trim());
                    stringBuilder1.append(".pdf");
                    // The replacement entry keeps the old date, size and thumbnail but takes the
                    // new name and URI.
                    FileEntry fileEntry = new FileEntry(entry.modifyDate, stringBuilder1.toString(), fileUri.toString(), entry.fileSize);
                    fileEntry.thumbnail = entry.thumbnail;
                    StringBuilder stringBuilder12 = new StringBuilder();
                    stringBuilder12.append(enteredName.trim());
                    stringBuilder12.append(".pdf");
                    this.items.set(pos, fileEntry);
                    Collections.replaceAll(((MainActivity) this.context).files, entry, fileEntry);
                    // f_path is the old path and identifies the row to update.
                    this.fileDb.updateFile(f_path, stringBuilder12.toString(), fileUri.toString());
                    // tell the adapter's observers that the data set changed
                    notifyDataSetChanged();

                    smsString = context.getString(R.string.updatesucc);
                    // Assumes context is an AppCompatActivity so its LayoutInflater can be used.
                    toastLayout = ((AppCompatActivity) context)
                            .getLayoutInflater().inflate(R.layout.toast_layout, null);

                    txt = toastLayout.findViewById(R.id.txtsms);
                    txt.setText(smsString);
                    txt.setTextColor(Color.WHITE);

                    toastLayout.setPadding(5, 5, 5, 1);
                    toast = new Toast(context);
                } else {
                    toast = null;
                    smsString = context.getString(R.string.updatefail);
                    LayoutInflater inflater = ((AppCompatActivity) context)
                            .getLayoutInflater();
                    toastLayout = inflater.inflate(R.layout.toast_layout, null);

                    txt = toastLayout.findViewById(R.id.txtsms);
                    txt.setText(smsString);
                    txt.setTextColor(Color.WHITE);

                    toastLayout.setPadding(5, 5, 5, 1);

                    toast = new Toast(context);

                }
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(toastLayout);
                toast.show();
            } catch (Exception e) {

                String smsString = context.getString(R.string.updatefail);
                LayoutInflater inflater = ((AppCompatActivity) context)
                        .getLayoutInflater();
                View toastLayout = inflater.inflate(R.layout.toast_layout, null);

                TextView txt = toastLayout.findViewById(R.id.txtsms);
                txt.setText(smsString);
                txt.setTextColor(Color.WHITE);

                toastLayout.setPadding(5, 5, 5, 1);

                Toast toast = new Toast(context);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(toastLayout);
                toast.show();

            }
        }

    }

    /**
     * Prints the bytes of documentSource unchanged; documentSource must be set before printing.
     */
    public PrintDocumentAdapter printAdapter = new PrintDocumentAdapter() {

        @Override
        public void onLayout(PrintAttributes oldAttributes,
                             PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal,
                             LayoutResultCallback callback,
                             Bundle extras) {


            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }


            PrintDocumentInfo pdi = new PrintDocumentInfo.Builder("Name of file").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();

            // true reports that the layout changed. The page count is left unknown.
            callback.onLayoutFinished(pdi, true);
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

                byte[] buf = new byte[1024];
                int bytesRead;

                // Stops at end of stream (-1) and also on a read of 0.
                while ((bytesRead = input.read(buf)) > 0) {
                    output.write(buf, 0, bytesRead);
                }


                // Reports all pages as written whatever range was requested.
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});

            } catch (Exception ee) {
                ee.printStackTrace();
                callback.onWriteFailed(ee.getMessage());
            } finally {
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
     * value is the int returned as the item view type.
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
     * Looks up the row's views once, when the holder is created.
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
