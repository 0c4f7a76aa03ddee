/*
 * Shows a PDF's pages as a reorderable thumbnail grid and saves them in the new order. When
 * launched with an action ending in "actionselect", a background thread opens the content URI from
 * the "filepath" extra, renders each page to a 256 px JPEG thumbnail, and passes the list to the
 * UI thread, which fills pages, refreshes the adapter and starts an ad load. Dragging items
 * reorders pages through ItemTouchHelper. The submit button opens a create-document picker, and
 * SaveResultHandler reads pages in their current order to export the file.
 */
package com.garsano.reader_scanner;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.pdf.LoadAdTask;
import app.pdf.PdfItemMoveCallback;
import app.pdf.PageOrganizerAdapter;
import app.pdf.ThumbnailEntry;
import app.pdf.DragStarter;

import com.google.android.gms.ads.AdView;
import com.itextpdf.text.exceptions.BadPasswordException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PageOrganizerActivity extends AppCompatActivity implements DragStarter {
    public ProgressDialog progressDialog;
    /**
     * This field is static, so it is shared by every instance. onDestroy destroys it and sets it
     * to null.
     */
    public static AdView adView;
    /**
     * This is the same list object the adapter displays. It changes only on the UI thread, and
     * each entry's name holds its original 1-based page number as text.
     */
    public final ArrayList<ThumbnailEntry> pages = new ArrayList<>();
    public String filePath;

    /**
     * Renders one page into a size-by-size bitmap and returns it as JPEG bytes at quality 70. With
     * a null destination rectangle the page is stretched to fill the whole square, so its aspect
     * ratio is not kept. The owner argument is not read.
     */
    public static byte[] renderPageToJpeg(PageOrganizerActivity owner, int pageIndex, PdfRenderer pdfRenderer, int size) {

        PdfRenderer.Page page = pdfRenderer.openPage(pageIndex);

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        // A white fill goes under the page so that transparent areas do not end up black in the
        // JPEG.
        canvas.drawColor(Color.WHITE);

        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

        // PdfRenderer allows only one open page at a time, so the page must be closed before the
        // next openPage call.
        page.close();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
        return baos.toByteArray();
    }

    /**
     * Opens the system create-document picker for a PDF with the suggested name "organized_.pdf".
     * The chosen URI comes back to SaveResultHandler through saveLauncher.
     */
    public static void launchCreateDocument(PageOrganizerActivity owner) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/pdf");
        intent.putExtra(Intent.EXTRA_TITLE, "organized_" + ".pdf");
        owner.saveLauncher.launch(intent, null);
    }

    /**
     * This is registered as a field initializer, so registration happens during construction,
     * before the activity is started, as registerForActivityResult requires.
     */
    public ActivityResultLauncher<Intent> saveLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new SaveResultHandler(this));

    public RecyclerView recyclerView;
    public PageOrganizerAdapter pageAdapter;
    public GridLayoutManager layoutManager;
    public ItemTouchHelper touchHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_organizer2);
        progressDialog = new ProgressDialog(this);
        recyclerView = findViewById(R.id.recyclerView);
        DisplayMetrics displayMetrics = null;
        int screenWidth = 0;
        try {
            // On API 30 and later, the usable width is the window bounds minus the left and right
            // system bar insets. Older versions use the default display's widthPixels.
            if (Build.VERSION.SDK_INT >= 30) {
                final WindowMetrics metrics = getWindowManager().getCurrentWindowMetrics();
                final WindowInsets windowInsets = metrics.getWindowInsets();
                final Insets insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                screenWidth = metrics.getBounds().width() - insets.left - insets.right;
            } else {
                displayMetrics = new DisplayMetrics();
                Display display = getWindowManager().getDefaultDisplay();
                display.getMetrics(displayMetrics);
                screenWidth = displayMetrics.widthPixels;
            }
        } catch (Exception e) {
            // If the metrics call fails, screenWidth stays 0 and the grid keeps the default of 2
            // columns.
            e.printStackTrace();
        }
        int colCount = 2;

        if (screenWidth != 0) {
            // About one column per 300 px, at least one. For example, 1080 px gives 1080 / 300 = 3
            // columns.
            colCount = Math.max(1, screenWidth / 300);
        }

        layoutManager = new GridLayoutManager(this, colCount);

        recyclerView.setLayoutManager(layoutManager);

        // The adapter gets this activity as its DragStarter, so a drag handle in an item can call
        // startDrag below.
        pageAdapter = new PageOrganizerAdapter(this, pages, this, layoutManager);

        // The move callback reorders items in the adapter, and ItemTouchHelper must be attached to
        // the RecyclerView before drags can begin.
        PdfItemMoveCallback callback = new PdfItemMoveCallback(pageAdapter);

        touchHelper = new ItemTouchHelper(callback);

        touchHelper.attachToRecyclerView(recyclerView);

        recyclerView.setAdapter(pageAdapter);

        ImageView submitButton = findViewById(R.id.submit);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchCreateDocument(PageOrganizerActivity.this);
            }
        });

        Intent intent = getIntent();
        String action = intent.getAction();
        // Other actions leave pages empty, and the grid shows nothing.
        if (action != null && action.endsWith("actionselect")) {
            // filePath is parsed as a content URI below, not as a file system path.
            filePath = intent.getStringExtra("filepath");
            // A single-thread pool runs the rendering. shutdown lets its thread end once the task
            // is done.
            ExecutorService executor = Executors.newFixedThreadPool(1);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // try-with-resources closes the renderer first and then the file descriptor,
                    // including when an exception is thrown.
                    try (ParcelFileDescriptor fileDescriptor = getContentResolver().openFileDescriptor(Uri.parse(filePath), "r");
                         PdfRenderer pdfRenderer = new PdfRenderer(fileDescriptor)) {

                        int pageCount = pdfRenderer.getPageCount();
                        final ArrayList<ThumbnailEntry> loaded = new ArrayList<>();
                        for (int i = 0; i < pageCount; i++) {

                            byte[] rawBytesOfPage = renderPageToJpeg(PageOrganizerActivity.this, i, pdfRenderer, 256);

                            // The bitmap is decoded back from the JPEG bytes, so thumbnails show
                            // JPEG compression.
                            final Bitmap bitmap = BitmapFactory.decodeByteArray(rawBytesOfPage, 0, rawBytesOfPage.length);
                            // The name is the 1-based page number. For example, page index 0 gets
                            // "1", which SaveResultHandler parses back with Integer.valueOf.
                            ThumbnailEntry thumbnailEntry = new ThumbnailEntry(String.valueOf(i + 1), bitmap);

                            // The pages are collected on this background thread and handed to
                            // pages on the UI thread, where the adapter is refreshed at once.
                            loaded.add(thumbnailEntry);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The list and adapter change together on the UI thread, so the
                                // adapter never sees a partly filled list.
                                pages.addAll(loaded);
                                pageAdapter.notifyDataSetChanged();
                                // The ad loads only after thumbnails load successfully. Neither
                                // error path starts it.
                                adView = findViewById(R.id.adView);
                                try {
                                    ExecutorService executor = Executors.newFixedThreadPool(1);
                                    executor.execute(new LoadAdTask(PageOrganizerActivity.this, adView));
                                    executor.shutdown();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (BadPasswordException e) {
                        // Shows the processing error message in the custom toast layout, with
                        // white text.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String message = getString(R.string.processerr);
                                // Inflate the Layout
                                LayoutInflater inflater = PageOrganizerActivity.this.getLayoutInflater();
                                @SuppressLint("InflateParams") View viewLayout = inflater.inflate(R.layout.toast_layout, null);

                                // Get the TextView of the Layout
                                TextView textViewMsg = viewLayout.findViewById(R.id.txtsms);
                                textViewMsg.setText(message);
                                textViewMsg.setTextColor(Color.WHITE);
                                viewLayout.setPadding(5, 5, 5, 1);
                                // Initialize the Toast
                                Toast toast = new Toast(PageOrganizerActivity.this);
                                toast.setDuration(Toast.LENGTH_SHORT);
                                toast.setView(viewLayout);

                                // Show the Toast
                                toast.show();
                            }
                        });
                    } catch (Exception e) {
                        // Any other failure, such as an unreadable URI or a malformed PDF, shows
                        // the open error message in the same custom toast.
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String message = getString(R.string.openerr);
                                // Inflate the Layout
                                LayoutInflater inflater = PageOrganizerActivity.this.getLayoutInflater();
                                @SuppressLint("InflateParams") View viewLayout = inflater.inflate(R.layout.toast_layout, null);

                                // Get the TextView of the Layout
                                TextView textViewMsg = viewLayout.findViewById(R.id.txtsms);
                                textViewMsg.setText(message);
                                textViewMsg.setTextColor(Color.WHITE);
                                viewLayout.setPadding(5, 5, 5, 1);
                                // Initialize the Toast
                                Toast toast = new Toast(PageOrganizerActivity.this);
                                toast.setDuration(Toast.LENGTH_SHORT);
                                toast.setView(viewLayout);

                                // Show the Toast
                                toast.show();
                            }
                        });
                    }
                }
            });
            executor.shutdown();
        }

    }


    @Override
    public void startDrag(RecyclerView.ViewHolder holder) {
        // A null holder is ignored rather than passed to ItemTouchHelper.
        if (holder == null) return;
        touchHelper.startDrag(holder);
    }


    @Override
    public void onDestroy() {
        // Destroying the shared static ad view here also clears it for any other instance that set
        // it.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }
}
