/*
 * Drives the home screen of a PDF reader and scanner: it lists recorded PDF files kept in a SQLite
 * table, lets the user search, select, reorder, remove and merge them, and starts the scan,
 * image-to-PDF, download and single-file operations. Every flow that needs a file choice or a
 * child activity sets pendingRequestCode and then launches through the one resultLauncher, so the
 * code must be set before each launch. runOperation first probes the chosen file with iText and
 * asks for a password when it is protected. Static helpers such as mergeDocuments, encryptPdf and
 * compressPdf take the activity and work on its shared state: mUri, password, imagePaths and
 * pdfUris. renderPageThumbnail rasterises page 1 with PdfRenderer, paints the annotations it
 * collects with iText over it, and leaves them in the activity's annotation lists.
 */
package com.garsano.reader_scanner;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;

import app.pdf.LoadAdTask;
import app.pdf.AnnotationBounds;
import app.pdf.PageBitmaps;
import app.pdf.ContentStreamParser;
import app.pdf.DrawingState;
import app.pdf.FeedbackHelper;
import app.pdf.FileDatabase;
import app.pdf.FileEntry;
import app.pdf.TextAccumulator;
import app.pdf.FreeTextItem;
import app.pdf.HighlightAnnotation;
import app.pdf.ImageState;
import app.pdf.InkAnnotation;
import app.pdf.PointScale;
import app.pdf.LoadDocumentsTask;
import app.pdf.MainItemMoveCallback;
import app.pdf.MarkupType;
import app.pdf.RecordFileTask;
import app.pdf.OutputFormat;
import app.pdf.common.PasswordCancelListener;
import app.pdf.common.PasswordDialogListener;
import app.pdf.common.PdfAction;
import app.pdf.PdfFileAdapter;
import app.pdf.ShowErrorToast;
import app.pdf.ShowProcessErrorToast;
import app.pdf.SortMenuListener;
import app.pdf.PageTextCollector;
import app.pdf.DragStarter;

import app.util.BitmapHelpers;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Jpeg;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.exceptions.UnsupportedPdfException;
import com.itextpdf.text.io.RandomAccessSource;
import com.itextpdf.text.io.RandomAccessSourceFactory;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSmartCopy;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;
import com.itextpdf.text.pdf.parser.ContentByteUtils;
import com.itextpdf.text.pdf.parser.PdfContentStreamProcessor;
import com.itextpdf.text.pdf.parser.PdfImageObject;

import com.garsano.reader_scanner.scanner.ScanActivity;
import com.gemalto.jp2.JP2Decoder;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The activity is its list's DragStarter: onCreate passes it to the adapter, and startDrag hands
 * the pressed row's holder to itemTouchHelper, which MainItemMoveCallback drives.
 */
public class MainActivity extends AppCompatActivity implements DragStarter {

    /**
     * Built in onCreate over displayFiles, so a change to that list appears in the grid only after
     * a notify call on this adapter. The remove handler lowers its selectedCount.
     */
    public PdfFileAdapter adapter;
    public ItemTouchHelper itemTouchHelper;
    /**
     * fabMain expands and collapses the other four buttons and their labels. The other four start
     * the add-PDF, image-to-PDF, scan and download flows.
     */
    public FloatingActionButton fabMain,fabAddPdf,fabImageToPdf,fabScanDocument,fabDownload;
    /**
     * Loaded from anim resources in onCreate. The open and close animations play on three of the
     * small buttons, and the two rotations play on fabMain.
     */
    public Animation fabOpen,fabClose,fabClockwise,fabAnticlockwise;
    public TextView textPdf,textImage,textScan,textDownload;
    /**
     * Backs the tblfiles table: addFileRecord inserts rows, the remove handler deletes by
     * filename, and onStop writes the list order through updateOrder.
     */
    public FileDatabase dbHelper;
    /**
     * Created in onCreate and shown by downloadFile before the download task is queued.
     */
    public ProgressDialog progressDialog;
    /**
     * REQUEST_OPEN_PDF and REQUEST_SCAN hold 90 and 91, the pendingRequestCode values of the launches
     * below. launchCount starts at 1, and onResume shows the rate dialog only once it exceeds 4.
     */
    public static int launchCount=1,REQUEST_OPEN_PDF=90,REQUEST_SCAN=91;
    /**
     * Default shared preferences. onResume keeps its alreadyshow flag here.
     */
    public SharedPreferences preferences;
    /**
     * Static, so the reference outlives a single activity instance until onDestroy destroys the
     * view.
     */
    public static AdView adView;
    /**
     * files holds every recorded entry, and displayFiles is the subset that matches the current
     * search and backs the adapter. Both lists hold the same FileEntry objects, so a flag set on
     * an entry shows in both, while each add or remove must be done on each list.
     */
    public final ArrayList<FileEntry> files = new ArrayList<>(), displayFiles=new ArrayList<>();
    /**
     * Tracks whether the floating menu is expanded. The image-to-PDF and add-PDF listeners act
     * only while it is true.
     */
    public Boolean isFabOpen = false;
    /**
     * storageGranted is set by onCreate and by the permission callbacks, and it gates the scan,
     * add-PDF and download buttons. saveOnStop makes onStop write the list order to the database.
     */
    public boolean storageGranted=false,saveOnStop=false,sortAscending=false;
    public String pageInput;
    /**
     * The document the current operation works on. runOperation stores it, null included, and
     * encryptPdf and compressPdf read their source from it rather than from their Uri argument.
     */
    public Uri mUri;
    /**
     * Uri strings of picked images. While this list is non-empty, mergeDocuments builds an image
     * PDF from it and leaves pdfUris untouched.
     */
    public final List<String> imagePaths = new ArrayList<>();
    /**
     * PDFs to join, kept in order. The merge button fills this list from the selected entries.
     */
    public final List<Uri> pdfUris = new ArrayList<>();
    /**
     * The seven annotation lists are cleared and refilled by each renderPageThumbnail call, so
     * afterwards they describe only the last rendered file's first page. Copy-on-write lists let
     * any loop over them run on a snapshot.
     */
    public final List<InkAnnotation> inkAnnotations = new CopyOnWriteArrayList<>();
    public final List<HighlightAnnotation> squareAnnotations = new CopyOnWriteArrayList<>();
    public final List<DrawingState> markupAnnotations = new CopyOnWriteArrayList<>();
    public final List<FreeTextItem> freeTexts = new CopyOnWriteArrayList<>();
    /**
     * Password of the current document. runOperation clears it whenever a file opens without one.
     */
    public String password = "";
    public final List<ImageState> imageAnnotations = new CopyOnWriteArrayList<>();
    public final List<FreeTextItem> stampAnnotations = new CopyOnWriteArrayList<>();
    public final List<InkAnnotation> shapeAnnotations = new CopyOnWriteArrayList<>();

    /**
     * pendingRequestCode is set right before each launch through resultLauncher, whose results go to
     * PickResultHandler. It is a single field, so a second launch before the first returns
     * overwrites it. scanOutputFormat is -1 when unset, and saveImagesToTree resets it.
     */
    public int scanOutputFormat=-1,pendingRequestCode=0;
    /**
     * Registered during field initialisation, which AndroidX requires to happen before the
     * activity is started. This single launcher serves every picker and child activity, and
     * pendingRequestCode tells their results apart.
     */
    public ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PickResultHandler(this));

    /**
     * Opens the system save dialog for a merged PDF with the suggested name result.pdf. Nothing is
     * written here; the destination Uri comes back through resultLauncher.
     */
    public static void createPdfDocument(MainActivity activity) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/pdf")
                .putExtra(Intent.EXTRA_TITLE, "result.pdf");
        activity.pendingRequestCode = 40;
        activity.resultLauncher.launch(intent,null);

    }

    /**
     * Writes either the imagePaths images, one per page, or the pdfUris documents in order to
     * outputFileUri, then posts RecordFileTask.
     */
    public static void mergeDocuments(MainActivity activity, Uri outputFileUri) {
        // Set by whichever catch runs and then posted with runOnUiThread, so the toast is created
        // on the UI thread whichever thread calls this method.
        Runnable errorRunnable;
        try {
            // A4 with a margin of 36 units on every side. For images the usable area is 595 − 72 =
            // 523 by 842 − 72 = 770 page units, which scaleToFit below uses.
            Document document = new Document(PageSize.A4, 36.0F, 36.0F, 36.0F, 36.0F);
            PdfWriter.getInstance(document, activity.getContentResolver().openOutputStream(outputFileUri));
            document.open();

            // Images take precedence over PDFs: if both lists have items, only the images are
            // written and pdfUris keeps its contents.
            if(activity.imagePaths.size()>0)
            {
                for (int i = 0; i < activity.imagePaths.size(); i++) {
                    Uri uri = Uri.parse(activity.imagePaths.get(i));
                    document.getPageSize().getWidth();
                    // Each image is decoded and re-encoded as JPEG at quality 95. A Uri that
                    // yields no bitmap is skipped, so the output can have fewer images than
                    // imagePaths has entries.
                    byte[] imageBytes = activity.loadThumbnailBytes(uri);
                    if(imageBytes!=null){
                        Image img = new Jpeg(imageBytes);
                        // Keeps the aspect ratio. Example: a 1600×2066 image scales by
                        // min(523/1600, 770/2066) ≈ 0.327, to about 523×675.
                        img.scaleToFit(document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin(), document.getPageSize().getHeight() - document.topMargin() - document.bottomMargin());
                        img.setAlignment(Image.MIDDLE);

                        document.add(img);
                        document.add(new Paragraph());
                    }

                }

                document.close();
                // The list is cleared only after close returns. If an exception is thrown first,
                // the images stay in the list.
                activity.imagePaths.clear();

            }

            else if(activity.pdfUris.size()>0){

                // PdfCopy imports whole pages with their resources, so copied pages keep their own
                // sizes, and the A4 size here only sets the document default.
                Document copyDocument = new Document(PageSize.A4, 36.0F, 36.0F, 36.0F, 36.0F);
                PdfCopy copy = new PdfCopy(copyDocument, activity.getContentResolver().openOutputStream(outputFileUri));
                copyDocument.open();

                // Sources are appended in list order. Each one is fully copied and its reader
                // closed before the next is opened.
                for (Uri uri : activity.pdfUris) {
                    FileChannel channel = ((FileInputStream) activity.getContentResolver().openInputStream(uri)).getChannel();
                    // files up to 64 MB are mapped into memory, larger ones are read in chunks
                    RandomAccessSource source = new RandomAccessSourceFactory().createBestSource(channel);
                    RandomAccessFileOrArray randomAccess = new RandomAccessFileOrArray(source);
                    // Opened without a password. A protected source throws BadPasswordException,
                    // an IOException subtype, which leads to the processing-error toast and leaves
                    // pdfUris uncleared.
                    PdfReader reader = new PdfReader(randomAccess, null);
                    copy.addDocument(reader);
                    reader.close();
                }

                copyDocument.close();

                activity.pdfUris.clear();

            }

            // Reached only when no exception was thrown. RecordFileTask receives the output Uri on
            // the UI thread.
            activity.runOnUiThread(new RecordFileTask(activity,outputFileUri));
            return;
        }
        catch (SecurityException e){
            // A SecurityException gets its own toast; DocumentException and IOException share the processing-error
            // toast.
            errorRunnable = new ShowErrorToast(activity);
        }
        catch (DocumentException | IOException e) {
            errorRunnable = new ShowProcessErrorToast(activity);
        }
        activity.runOnUiThread(errorRunnable);
    }

    /**
     * Writes each picked image as a JPEG into a new scanned_images folder under treeUri, named by
     * its index: the first is 0_IMG.jpg and the second 1_IMG.jpg.
     */
    public static void saveImagesToTree(MainActivity activity, Uri treeUri) {
        DocumentFile imgFolder = DocumentFile.fromTreeUri(activity, treeUri).createDirectory("scanned_images");

        try {
            // A failure on one image ends the loop: earlier files stay written, later ones are
            // skipped, and the error is only printed.
            for (int i = 0; i < activity.imagePaths.size(); i++) {
                DocumentFile imgFile = imgFolder.createFile("image/*", i + "_IMG.jpg");
                FileOutputStream out = (FileOutputStream) activity.getContentResolver().openOutputStream(
                        imgFile.getUri());
                InputStream in = activity.getContentResolver().openInputStream(Uri.parse(activity.imagePaths.get(i)));
                // The image is decoded in full and re-encoded, so the written bytes are new JPEG
                // data even at quality 100.
                Bitmap bitmap = BitmapFactory.decodeStream(in);

                // Quality is 100 when scanOutputFormat matches the IMG type and 70 otherwise.
                bitmap.compress(Bitmap.CompressFormat.JPEG, activity.scanOutputFormat == OutputFormat.IMG.code ? 100 : 70, out);
                out.close();
                in.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // scanOutputFormat goes back to -1 whether or not saving succeeded.
            activity.scanOutputFormat = -1;
        }
    }

    /**
     * Copies the document at mUri to uri and adds encryption only when the password has non-blank
     * text, so a blank password gives an unencrypted copy. The same bytes serve as user and owner
     * password, so one password both opens the file and unlocks its permissions.
     */
    public static void encryptPdf(MainActivity activity, Uri uri, String password) throws DocumentException, IOException {
        FileOutputStream outputStream = (FileOutputStream) activity.getContentResolver().openOutputStream(uri);
        FileChannel channel = ((FileInputStream) activity.getContentResolver().openInputStream(activity.mUri)).getChannel();
        RandomAccessSource source = new RandomAccessSourceFactory().createBestSource(channel);
        RandomAccessFileOrArray randomAccess = new RandomAccessFileOrArray(source);
        // The source is opened without a password. For a protected file and the ENCRYPT action,
        // runOperation shows the processing error instead of a password prompt.
        PdfReader reader = new PdfReader(randomAccess, null);
        PdfStamper stamper = new PdfStamper(reader, outputStream);
        if (!password.trim().equals("")) {
            // getBytes uses the platform default charset, which is UTF-8 on Android, so a
            // non-ASCII character becomes several bytes.
            byte[] userPassword = password.getBytes();
            byte[] ownerPassword = password.getBytes();
            // AES-128, printing allowed.
            stamper.setEncryption(userPassword, ownerPassword, PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);
        }
        stamper.close();
        reader.close();
    }

    /**
     * Re-encodes the image XObjects of the mUri document as JPEG at quality 60, drops unreferenced
     * objects, and writes a fully compressed, flattened copy to uri. An empty password opens the
     * source with none.
     */
    public static void compressPdf(MainActivity activity, Uri uri, String password) throws IOException, DocumentException {
        FileChannel channel = ((FileInputStream) activity.getContentResolver().openInputStream(activity.mUri)).getChannel();
        RandomAccessSource source = new RandomAccessSourceFactory().createBestSource(channel);
        RandomAccessFileOrArray randomAccess = new RandomAccessFileOrArray(source);
        PdfReader reader = new PdfReader(randomAccess, password.equals("") ? null : password.getBytes());
        // getXrefSize counts object numbers, so the loop below visits every indirect object of the
        // file, not only images.
        int objectCount = reader.getXrefSize();
        // Walks every object by index. Null entries, objects that aren't streams, and those
        // whose SUBTYPE entry isn't IMAGE are left unchanged.
        for (int index = 0; index < objectCount; index++) {
            PdfObject object = reader.getPdfObject(index);
            if (object == null || !object.isStream()) {
                continue;
            }
            PRStream imageStream = (PRStream) object;
            if (!PdfName.IMAGE.equals(imageStream.getAsName(PdfName.SUBTYPE))) {
                continue;
            }
            PdfImageObject image;
            try {
                // PdfImageObject decodes the stream's filters. A format it can't handle throws
                // UnsupportedPdfException and the image stays as it is. An OutOfMemoryError on a
                // huge image is caught too, so one large image doesn't end the whole pass.
                image = new PdfImageObject(imageStream);
            } catch (UnsupportedPdfException ex) {
                ex.printStackTrace();
                image = null;
            } catch (OutOfMemoryError ex) {
                continue;
            }
            if (image == null) {
                continue;
            }
            byte[] imageBytes = image.getImageAsBytes();
            if (imageBytes == null) {
                continue;
            }
            Bitmap bitmap;
            ByteArrayOutputStream outputStream;
            // Any image whose file type doesn't end in "jp2" goes through BitmapFactory. A payload
            // it can't decode gives null and is skipped.
            if (!image.getFileType().endsWith("jp2")) {
                bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                if (bitmap == null) {
                    continue;
                }
                outputStream = new ByteArrayOutputStream();
                // Every image gets quality 60, whatever its original encoding or quality.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
            } else {
                // JPEG 2000 data goes through the JP2 decoder because Android's BitmapFactory does
                // not decode that format.
                bitmap = new JP2Decoder(imageBytes).decode();
                if (bitmap == null) {
                    continue;
                }
                outputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
            }
            byte[] compressed = outputStream.toByteArray();
            // setData removes FILTER, which is set again below, so the dictionary ends up with exactly the
            // entries written here.
            // The stream's bytes become the JPEG and its length is set to match. Width and height
            // come from the re-encoded bitmap, so they describe the new bytes.
            imageStream.setData(compressed, false);
            imageStream.put(PdfName.TYPE, PdfName.XOBJECT);
            imageStream.put(PdfName.SUBTYPE, PdfName.IMAGE);
            imageStream.put(PdfName.FILTER, PdfName.DCTDECODE);
            imageStream.put(PdfName.WIDTH, new PdfNumber(bitmap.getWidth()));
            imageStream.put(PdfName.HEIGHT, new PdfNumber(bitmap.getHeight()));
            // 8 bits per component in DeviceRGB matches the three-channel JPEG that
            // Bitmap.compress writes.
            imageStream.put(PdfName.BITSPERCOMPONENT, new PdfNumber(8));
            imageStream.put(PdfName.COLORSPACE, PdfName.DEVICERGB);
        }
        // Runs after the rewrite, so objects no longer referenced are dropped before writing.
        reader.removeUnusedObjects();
        FileOutputStream outputStream = (FileOutputStream) activity.getContentResolver().openOutputStream(uri);
        // The version character '5' makes the output PDF 1.5, the lowest version that allows the
        // object and cross-reference streams that setFullCompression uses.
        PdfStamper stamper = new PdfStamper(reader, outputStream, '5');
        // 9 is the strongest Deflate level for the streams that iText compresses.
        stamper.getWriter().setCompressionLevel(9);
        stamper.setFullCompression();
        // Flattening merges annotations, form fields and free-text notes into the page content, so
        // they are no longer editable in the result.
        stamper.setAnnotationFlattening(true);
        stamper.setFormFlattening(true);
        stamper.setFreeTextFlattening(true);
        stamper.close();
        reader.close();
    }

    /**
     * Records a picked PDF: it reads the name, size and date through DocumentFile, renders a
     * thumbnail, inserts a tblfiles row, and appends the entry to files and displayFiles. The
     * adapter is not notified here.
     */
    public static void addFileRecord(MainActivity activity, Uri uri) {
        DocumentFile document = DocumentFile.fromSingleUri(activity, uri);
        Calendar calendar = Calendar.getInstance();
        long lastModified = document.lastModified();
        // 0 means the provider reports no date, so the entry keeps the current time.
        if (lastModified != 0L) {
            calendar.setTime(new Date(lastModified));
        }
        String size = "0 Kb";
        try (ParcelFileDescriptor descriptor = activity.getContentResolver().openFileDescriptor(document.getUri(), "r")) {
            // Integer division truncates. Example: 1,572,864 bytes give 1536 Kb, which is at least
            // 1024, so the size reads "1 Mb"; 500,000 bytes give "488 Kb". A file under 1024 bytes
            // shows "0 Kb".
            long sizeKb = descriptor.getStatSize() / 1024L;
            size = sizeKb >= 1024L ? sizeKb / 1024L + " Mb" : sizeKb + " Kb";
        } catch (IOException | NullPointerException e) {}
        FileEntry entry = new FileEntry(calendar, document.getName(), document.getUri().toString(), size);
        // 0 marks the entry as unselected for the remove and merge handlers, which act only on
        // entries whose orderInList is 1.
        entry.orderInList = 0;
        try {
            // If rendering fails, the entry keeps no thumbnail but is still inserted and listed.
            entry.thumbnail = activity.renderPageThumbnail(uri);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileDatabase database = activity.dbHelper;
        SQLiteDatabase writableDatabase = database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("filename", entry.fileName);
        values.put("filepath", entry.filePath);
        values.put("filesize", entry.fileSize);
        values.put("thumbnail", entry.thumbnail);
        // The date is stored as text in FileDatabase's own dateFormat, so reading it back needs
        // the same format.
        values.put("modifydate", database.dateFormat.format(entry.modifyDate.getTime()));
        writableDatabase.insert("tblfiles", null, values);
        // The database is closed after each insert, so the next call opens it again.
        writableDatabase.close();
        activity.displayFiles.add(entry);
        activity.files.add(entry);
    }

    /**
     * Opens the save dialog for the compressed copy, with the suggested name compressed.pdf.
     * runOperation calls this once the source opens without a password.
     */
    public void startCompressedSave() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/pdf")
                .putExtra(Intent.EXTRA_TITLE, "compressed.pdf");
        pendingRequestCode = 42;
        resultLauncher.launch(intent,null);
    }

    /**
     * Same save flow as startCompressedSave but for the n-up copy. Only its pendingRequestCode
     * tells the two results apart.
     */
    public void startNUpSave() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/pdf")
                .putExtra(Intent.EXTRA_TITLE, "n-upcopy.pdf");
        pendingRequestCode = 44;
        resultLauncher.launch(intent,null);
    }

    /**
     * Converts a PDF rect [llx lly urx ury] to bitmap pixels. On a 595×842 page drawn into 70×100,
     * llx 100 gives 70·100/595 ≈ 11.8 and lly 200 gives 100 − 100·200/842 ≈ 76.2. Because y is
     * flipped, the RectF's top comes from lly and lies below its bottom, which comes from ury. The
     * parameters take bitmapHeight before bitmapWidth.
     */
    public final AnnotationBounds toAnnotationBounds(PdfArray rectArray, float pageWidth, float pageHeight, float bitmapHeight, float bitmapWidth) {
        AnnotationBounds bounds = new AnnotationBounds();
        float llx = (float) rectArray.getAsNumber(0).doubleValue();
        float lly = (float) rectArray.getAsNumber(1).doubleValue();
        float urx = (float) rectArray.getAsNumber(2).doubleValue();
        float ury = (float) rectArray.getAsNumber(3).doubleValue();
        // PDF coordinates start at the bottom left, bitmap coordinates at the top left
        bounds.bounds = new RectF(bitmapWidth * llx / pageWidth, bitmapHeight - bitmapHeight * lly / pageHeight,
                bitmapWidth * urx / pageWidth, bitmapHeight - bitmapHeight * ury / pageHeight);
        // pdfRect keeps the page-unit values; the drawing code scales from these rather than from
        // bounds.
        bounds.pdfRect = new Rectangle(llx, lly, urx, ury);
        return bounds;
    }

    /**
     * Builds the list thumbnail: a 70×100 image of page 1 with its annotations painted on,
     * returned as JPEG bytes at quality 100. While reading, it clears and refills the activity's
     * seven annotation lists, so after it returns those lists describe this file.
     */
    public final byte[] renderPageThumbnail(Uri uri) throws IOException {
        try {
            ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r");
            PdfRenderer renderer = new PdfRenderer(descriptor);
            PdfRenderer.Page page = renderer.openPage(0);
            Bitmap bitmap = Bitmap.createBitmap(70, 100, Bitmap.Config.ARGB_8888);
            // -1 is opaque white, so transparent areas of the page end up white.
            new Canvas(bitmap).drawColor(-1);
            float bitmapWidth = bitmap.getWidth();
            float bitmapHeight = bitmap.getHeight();
            inkAnnotations.clear();
            squareAnnotations.clear();
            markupAnnotations.clear();
            freeTexts.clear();
            imageAnnotations.clear();
            stampAnnotations.clear();
            shapeAnnotations.clear();
            FileChannel channel = ((FileInputStream) getContentResolver().openInputStream(uri)).getChannel();
            RandomAccessSource source = new RandomAccessSourceFactory().createBestSource(channel);
            RandomAccessFileOrArray randomAccess = new RandomAccessFileOrArray(source);
            PdfReader reader = new PdfReader(randomAccess, null);
            // Only the first page is read. Every collected item gets page 0, which the
            // drawing loops below filter on.
            for (int pageNumber = 1; pageNumber <= 1; pageNumber++) {
                float pageWidth = reader.getPageSize(pageNumber).getWidth();
                float pageHeight = reader.getPageSize(pageNumber).getHeight();
                PdfArray annots = reader.getPageN(pageNumber).getAsArray(PdfName.ANNOTS);
                if (annots != null) {
                    for (int annotIndex = 0; annotIndex < annots.size(); annotIndex++) {
                        PdfDictionary annotDict = annots.getAsDict(annotIndex);
                        PdfName subtype = annotDict.getAsName(PdfName.SUBTYPE);
                        // Annotations of any other subtype, such as links, are skipped.
                        if (PdfName.INK.equals(subtype) || PdfName.SQUARE.equals(subtype) || PdfName.HIGHLIGHT.equals(subtype) || PdfName.STRIKEOUT.equals(subtype)
                                || PdfName.UNDERLINE.equals(subtype) || PdfName.FREETEXT.equals(subtype) || PdfName.STAMP.equals(subtype)) {
                            if (PdfName.INK.equals(subtype)) {
                                // ink annotation
                                PdfArray inkList = annotDict.getAsArray(PdfName.INKLIST);
                                PdfDictionary borderStyle = annotDict.getAsDict(PdfName.BS);
                                PdfNumber borderWidth;
                                float strokeWidth;
                                // The border width falls back to 5 when BS or its W entry is
                                // absent.
                                if (borderStyle != null && (borderWidth = borderStyle.getAsNumber(PdfName.W)) != null) {
                                    strokeWidth = (float) borderWidth.doubleValue();
                                } else {
                                    strokeWidth = 5.0F;
                                }
                                PdfArray colorArray = annotDict.getAsArray(PdfName.C);
                                // C is read as three RGB components in the range 0 to 1, which
                                // BaseColor scales to 0 to 255.
                                BaseColor color = new BaseColor((float) colorArray.getAsNumber(0).doubleValue(), (float) colorArray.getAsNumber(1).doubleValue(), (float) colorArray.getAsNumber(2).doubleValue());
                                for (int pathIndex = 0; pathIndex < inkList.size(); pathIndex++) {
                                    InkAnnotation ink = new InkAnnotation();
                                    ink.strokeWidth = strokeWidth;
                                    ink.color = color.getRGB();
                                    PdfArray coordinates = inkList.getAsArray(pathIndex);
                                    PointScale point = new PointScale();
                                    // Coordinates alternate x, y: an even index starts a new point
                                    // and sets x, and the following odd index sets y and adds the
                                    // point. Example: on a 595×842 page the pair (297.5, 421)
                                    // becomes (35, 50), the centre of the 70×100 bitmap.
                                    for (int coordIndex = 0; coordIndex < coordinates.size(); coordIndex++) {
                                        if (coordIndex % 2 == 0) {
                                            point = new PointScale();
                                            point.point.x = (float) coordinates.getAsNumber(coordIndex).doubleValue() / pageWidth * bitmapWidth;
                                        } else {
                                            point.point.y = bitmapHeight - (float) coordinates.getAsNumber(coordIndex).doubleValue() / pageHeight * bitmapHeight;
                                            ink.points.add(point);
                                        }
                                    }
                                    // Page indexes are 0-based here, so page 1 becomes 0, the
                                    // value the drawing loops test.
                                    ink.page = pageNumber - 1;
                                    AnnotationBounds bounds = toAnnotationBounds(annotDict.getAsArray(PdfName.RECT), pageWidth, pageHeight, bitmapHeight, bitmapWidth);
                                    ink.pdfRect = bounds.pdfRect;
                                    ink.bounds = bounds.bounds;
                                    inkAnnotations.add(ink);
                                }
                            } else {
                                // item and list are set by the square or free-text branch and used
                                // by the single add at the end. The markup and stamp branches add
                                // on their own and continue.
                                Object item;
                                List list;
                                if (PdfName.SQUARE.equals(subtype)) {
                                    // square annotation
                                    AnnotationBounds bounds = toAnnotationBounds(annotDict.getAsArray(PdfName.RECT), pageWidth, pageHeight, bitmapHeight, bitmapWidth);
                                    HighlightAnnotation square = new HighlightAnnotation();
                                    item = square;
                                    square.bounds = bounds.bounds;
                                    square.pdfRect = bounds.pdfRect;
                                    PdfDictionary borderStyle = annotDict.getAsDict(PdfName.BS);
                                    PdfNumber borderWidth;
                                    float strokeWidth;
                                    if (borderStyle != null && (borderWidth = borderStyle.getAsNumber(PdfName.W)) != null) {
                                        strokeWidth = (float) borderWidth.doubleValue();
                                    } else {
                                        strokeWidth = 5.0F;
                                    }
                                    PdfArray colorArray = annotDict.getAsArray(PdfName.C);
                                    BaseColor color = new BaseColor((float) colorArray.getAsNumber(0).doubleValue(), (float) colorArray.getAsNumber(1).doubleValue(),
                                            (float) colorArray.getAsNumber(2).doubleValue());
                                    square.page = pageNumber - 1;
                                    square.color = color.getRGB();
                                    square.strokeWidth = strokeWidth;
                                    list = squareAnnotations;
                                } else {
                                    if (PdfName.HIGHLIGHT.equals(subtype) || PdfName.STRIKEOUT.equals(subtype) || PdfName.UNDERLINE.equals(subtype)) {
                                        // highlight, strikeout and underline annotations
                                        AnnotationBounds bounds = toAnnotationBounds(annotDict.getAsArray(PdfName.RECT), pageWidth, pageHeight, bitmapHeight, bitmapWidth);
                                        DrawingState markup = new DrawingState();
                                        markup.bounds = bounds.bounds;
                                        markup.pdfRect = bounds.pdfRect;
                                        double[] quadPoints = annotDict.getAsArray(PdfName.QUADPOINTS).asDoubleArray();
                                        ArrayList<double[]> quads = new ArrayList<>();
                                        if (quadPoints.length != 0) {
                                            int consumed = 0;
                                            int end = 0;
                                            int start = 0;
                                            // QuadPoints hold eight numbers per quadrilateral
                                            // (four x, y pairs), cut here into chunks of eight.
                                            // With 16 numbers, the first pass sets end = min(8,
                                            // 16) + 0 = 8 and the second end = min(8, 16 − 8) + 8
                                            // = 16, giving two quads.
                                            while (consumed < quadPoints.length) {
                                                end = Math.min(8, quadPoints.length - end) + start;
                                                double[] quad = Arrays.copyOfRange(quadPoints, start, end);
                                                quads.add(quad);
                                                consumed += quad.length;
                                                start = end;
                                            }
                                        }
                                        for (double[] quad : quads) {
                                            // From each quad, indices 0, 1, 2 and 5 form the rect:
                                            // the first point's x and y, the second point's x and
                                            // the third point's y, passed as llx, lly, urx, ury.
                                            PdfArray quadRect = new PdfArray();
                                            quadRect.add(0, new PdfNumber(quad[0]));
                                            quadRect.add(1, new PdfNumber(quad[1]));
                                            quadRect.add(2, new PdfNumber(quad[2]));
                                            quadRect.add(3, new PdfNumber(quad[5]));
                                            AnnotationBounds quadBounds = toAnnotationBounds(quadRect, pageWidth, pageHeight, bitmapHeight, bitmapWidth);
                                            AnnotationBounds quadItem = new AnnotationBounds();
                                            quadItem.bounds = quadBounds.bounds;
                                            quadItem.pdfRect = quadBounds.pdfRect;
                                            markup.items.add(quadItem);
                                        }
                                        PdfArray colorArray = annotDict.getAsArray(PdfName.C);
                                        BaseColor color = new BaseColor((float) colorArray.getAsNumber(0).doubleValue(), (float) colorArray.getAsNumber(1).doubleValue(),
                                                (float) colorArray.getAsNumber(2).doubleValue());
                                        markup.page = pageNumber - 1;
                                        markup.color = color.getRGB();
                                        // The enclosing test admits only these three subtypes, so
                                        // exactly one branch sets markupType.
                                        if (PdfName.HIGHLIGHT.equals(subtype)) {
                                            markup.markupType = MarkupType.HIGHLIGHT.value;
                                        } else if (PdfName.STRIKEOUT.equals(subtype)) {
                                            markup.markupType = MarkupType.STRIKETRHOUGH.value;
                                        } else if (PdfName.UNDERLINE.equals(subtype)) {
                                            markup.markupType = MarkupType.UNDERLINE.value;
                                        }
                                        markupAnnotations.add(markup);
                                        continue;
                                    }
                                    if (!PdfName.FREETEXT.equals(subtype)) {
                                        if (PdfName.STAMP.equals(subtype)) {
                                            // stamp annotation
                                            AnnotationBounds bounds = toAnnotationBounds(annotDict.getAsArray(PdfName.RECT), pageWidth, pageHeight, bitmapHeight, bitmapWidth);
                                            // A stamp without an appearance dictionary adds
                                            // nothing.
                                            PdfDictionary appearance = annotDict.getAsDict(PdfName.AP);
                                            if (appearance != null) {
                                                PdfDictionary normalAppearance = appearance.getAsStream(PdfName.N);
                                                PdfDictionary resources = normalAppearance.getAsDict(PdfName.RESOURCES);
                                                PageTextCollector collector = new PageTextCollector();
                                                // Runs the normal appearance stream through
                                                // PageTextCollector. An image found there takes
                                                // precedence, then text; with neither, the stream is
                                                // parsed into vector paths.
                                                new PdfContentStreamProcessor(collector).processContent(ContentByteUtils.getContentBytesFromContentObject(normalAppearance), resources);
                                                PageBitmaps appearanceImage = collector.image;
                                                AnnotationBounds target;
                                                List targetList;
                                                // Image stamp: when a mask came with it, applyMask's
                                                // result is used and masked is set, which later
                                                // draws it with DST_OUT. A null result falls back to
                                                // the plain bitmap.
                                                if (appearanceImage != null && appearanceImage.bitmap != null) {
                                                    ImageState imageState = new ImageState();
                                                    target = imageState;
                                                    target.bounds = bounds.bounds;
                                                    target.pdfRect = bounds.pdfRect;
                                                    PageBitmaps stampImage = collector.image;
                                                    Bitmap mask = stampImage.mask;
                                                    Bitmap maskedBitmap;
                                                    if (mask != null) {
                                                        maskedBitmap = BitmapHelpers.applyMask(stampImage.bitmap, mask);
                                                    } else {
                                                        maskedBitmap = null;
                                                    }
                                                    if (maskedBitmap != null) {
                                                        imageState.image.bitmap = maskedBitmap;
                                                        imageState.masked = true;
                                                    } else {
                                                        imageState.image.bitmap = collector.image.bitmap;
                                                    }
                                                    imageState.page = pageNumber - 1;
                                                    targetList = imageAnnotations;
                                                } else {
                                                    // No image and no text: ContentStreamParser turns
                                                    // the appearance's drawing operators into paths for
                                                    // shapeAnnotations, and the stamp gets no ImageState
                                                    // or FreeTextItem.
                                                    if (collector.text.equals("")) {
                                                        ContentStreamParser parser = new ContentStreamParser(this, pageNumber - 1, bounds, pageWidth, pageHeight, bitmapWidth, bitmapHeight);
                                                        parser.processContents(((PRStream) normalAppearance).getAsDict(PdfName.RESOURCES));
                                                        shapeAnnotations.addAll(parser.paths);
                                                        continue;
                                                    }
                                                    String stampText = collector.text;
                                                    FreeTextItem stampItem = new FreeTextItem(stampText);
                                                    target = stampItem;
                                                    target.bounds = bounds.bounds;
                                                    target.pdfRect = bounds.pdfRect;
                                                    stampItem.page = pageNumber - 1;
                                                    stampItem.color = collector.textColor.getRGB();
                                                    // Matching is case-insensitive and by substring, so
                                                    // "Not Approved" matches "not" first and gets
                                                    // #FFAB91, and "Signature" matches "sign".
                                                    String lowerText = collector.text.toLowerCase();
                                                    String background;
                                                    // The first matching keyword decides, so text
                                                    // containing both "not" and "approved" gets the
                                                    // first colour. Text matching no keyword leaves
                                                    // fillColor at its default.
                                                    if (lowerText.contains("sign") || lowerText.contains("not") || lowerText.contains("expired")
                                                            || lowerText.contains("void")) {
                                                        background = "#FFAB91";
                                                        stampItem.fillColor = Color.parseColor(background);
                                                    } else if (lowerText.contains("witness")) {
                                                        background = "#FFFF8D";
                                                        stampItem.fillColor = Color.parseColor(background);
                                                    } else if (lowerText.contains("approved") || lowerText.contains("final")
                                                            || lowerText.contains("complete")) {
                                                        background = "#81C784";
                                                        stampItem.fillColor = Color.parseColor(background);
                                                    }
                                                    targetList = stampAnnotations;
                                                }
                                                targetList.add(target);
                                            }
                                        }
                                        continue;
                                    }
                                    // free text annotation
                                    AnnotationBounds bounds = toAnnotationBounds(annotDict.getAsArray(PdfName.RECT), pageWidth, pageHeight, bitmapHeight, bitmapWidth);
                                    FreeTextItem freeText = new FreeTextItem("");
                                    item = freeText;
                                    freeText.bounds = bounds.bounds;
                                    freeText.pdfRect = bounds.pdfRect;
                                    freeText.page = pageNumber - 1;
                                    // A free-text annotation is read only through its AP normal
                                    // stream and that stream's font resources.
                                    PdfDictionary normalAppearance = annotDict.getAsDict(PdfName.AP).getAsStream(PdfName.N);
                                    PdfDictionary resources = normalAppearance.getAsDict(PdfName.RESOURCES);
                                    PdfDictionary fonts = resources.getAsDict(PdfName.FONT);
                                    if (fonts != null) {
                                        // Each font entry overwrites fontName, so with several
                                        // fonts the last key visited wins. A BaseFont name prints
                                        // as "/Helvetica", which splits into "" and "Helvetica",
                                        // leaving Helvetica.
                                        for (PdfName fontKey : fonts.getKeys()) {
                                            PdfDictionary font = fonts.getAsDict(fontKey);
                                            if (font != null) {
                                                String baseFont = font.getAsName(PdfName.BASEFONT).toString();
                                                if (baseFont.contains("/")) {
                                                    String[] parts = baseFont.split("/");
                                                    if (parts.length > 1) {
                                                        baseFont = parts[1];
                                                    }
                                                }
                                                freeText.fontName = baseFont;
                                            }
                                        }
                                    }
                                    TextAccumulator collector = new TextAccumulator();
                                    new PdfContentStreamProcessor(collector).processContent(ContentByteUtils.getContentBytesFromContentObject(normalAppearance), resources);
                                    // TextAccumulator supplies the shown text and its fill colour.
                                    // Lines separated by newlines are later drawn one per row.
                                    freeText.text = collector.text;
                                    freeText.color = collector.fillColor.getRGB();
                                    list = freeTexts;
                                }
                                list.add(item);
                            }
                        }
                    }
                }
            }
            // Render mode 1 is RENDER_MODE_FOR_DISPLAY. The null clip and transform stretch the
            // page over the whole bitmap, and the annotations are painted afterwards from the
            // collected lists.
            page.render(bitmap, null, null, 1);
            page.close();
            renderer.close();
            reader.close();
            // These are the page size in points, the same units as each pdfRect, so
            // x·canvasWidth/pdfPageWidth maps page units to pixels the same way toAnnotationBounds
            // does.
            float pdfPageWidth = page.getWidth();
            float pdfPageHeight = page.getHeight();
            Canvas canvas = new Canvas(bitmap);
            float canvasWidth = bitmap.getWidth();
            float canvasHeight = bitmap.getHeight();
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);
            paint.setDither(true);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            canvas.save();
            // Squares are drawn as outlines at half their PDF border width. With the default 5,
            // that is 2.5 pixels on the 70-pixel-wide thumbnail.
            for (HighlightAnnotation square : squareAnnotations) {
                if (square.page == 0) {
                    paint.setColor(square.color);
                    paint.setStrokeWidth(square.strokeWidth / 2.0F);
                    Rectangle rect = square.pdfRect;
                    float left = rect.getLeft() * canvasWidth / pdfPageWidth;
                    float top = canvasHeight - rect.getTop() * canvasHeight / pdfPageHeight;
                    float right = rect.getRight() * canvasWidth / pdfPageWidth;
                    float bottom = canvasHeight - rect.getBottom() * canvasHeight / pdfPageHeight;
                    canvas.drawRect(new RectF(left, top, right, bottom), paint);
                }
            }
            canvas.restore();
            Path inkPath = new Path();
            canvas.save();
            // Points were converted to pixels when collected, so the path uses them directly.
            // inkPath is reset after each stroke so that strokes don't join.
            for (InkAnnotation ink : inkAnnotations) {
                if (ink.page == 0) {
                    paint.setColor(ink.color);
                    paint.setStrokeWidth(ink.strokeWidth / 2.0F);
                    List<PointScale> points = ink.points;
                    inkPath.moveTo(points.get(0).point.x, points.get(0).point.y);
                    for (int pointIndex = 1; pointIndex < points.size(); pointIndex++) {
                        inkPath.lineTo(points.get(pointIndex).point.x, points.get(pointIndex).point.y);
                    }
                    canvas.drawPath(inkPath, paint);
                    inkPath.reset();
                }
            }
            canvas.restore();
            Path shapePath = new Path();
            // Shapes from stamp appearances are filled rather than stroked, and shrunk to a fifth
            // around the top centre of their rect. The new Matrix is the identity, so mapRect
            // leaves shapeBounds unchanged and only the post-scale moves the path.
            for (InkAnnotation shape : shapeAnnotations) {
                if (shape.page == 0) {
                    canvas.save();
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(shape.color);
                    paint.setStrokeWidth(shape.strokeWidth * 2.0F);
                    List<PointScale> points = shape.points;
                    shapePath.moveTo(points.get(0).point.x, points.get(0).point.y);
                    for (int pointIndex = 1; pointIndex < points.size(); pointIndex++) {
                        shapePath.lineTo(points.get(pointIndex).point.x, points.get(pointIndex).point.y);
                    }
                    Matrix matrix = new Matrix();
                    Rectangle rect = shape.pdfRect;
                    float left = rect.getLeft() * canvasWidth / pdfPageWidth;
                    float top = canvasHeight - rect.getTop() * canvasHeight / pdfPageHeight;
                    float right = rect.getRight() * canvasWidth / pdfPageWidth;
                    float bottom = canvasHeight - rect.getBottom() * canvasHeight / pdfPageHeight;
                    RectF shapeBounds = new RectF(left, top, right, bottom);
                    matrix.mapRect(shapeBounds);
                    // Example: for a rect from x 10 to 30 with top 20, the pivot is (20, 20), so a
                    // path point at (30, 40) moves to (20 + 0.2·10, 20 + 0.2·20) = (22, 24).
                    matrix.postScale(0.2F, 0.2F, shapeBounds.centerX(), shapeBounds.top);
                    shapePath.transform(matrix);
                    canvas.drawPath(shapePath, paint);
                    shapePath.reset();
                    canvas.restore();
                }
            }
            canvas.save();
            for (DrawingState markup : markupAnnotations) {
                if (markup.page == 0) {
                    int type = markup.markupType;
                    // Highlights fill each quad rect at alpha 100 of 255, so the page shows
                    // through. The setColor call before this resets alpha for each markup.
                    if (type == MarkupType.HIGHLIGHT.value) {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(markup.color);
                        paint.setAlpha(100);
                        for (AnnotationBounds quad : markup.items) {
                            Rectangle rect = quad.pdfRect;
                            canvas.drawRect(rect.getLeft() * canvasWidth / pdfPageWidth, canvasHeight - rect.getTop() * canvasHeight / pdfPageHeight, rect.getRight() * canvasWidth / pdfPageWidth,
                                    canvasHeight - rect.getBottom() * canvasHeight / pdfPageHeight, paint);
                        }
                    } else if (type == MarkupType.STRIKETRHOUGH.value) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(2.0F);
                        paint.setColor(markup.color);
                        for (AnnotationBounds quad : markup.items) {
                            Rectangle rect = quad.pdfRect;
                            float startX = rect.getLeft() * canvasWidth / pdfPageWidth;
                            // The strikeout runs at the quad's vertical middle: top minus half the
                            // height in page units, then flipped to pixels.
                            float startY = canvasHeight - (rect.getTop() - rect.getHeight() / 2.0F) * canvasHeight / pdfPageHeight;
                            canvas.drawLine(startX, startY, rect.getRight() * canvasWidth / pdfPageWidth, canvasHeight - (rect.getTop() - rect.getHeight() / 2.0F) * canvasHeight / pdfPageHeight, paint);
                        }
                    } else if (type == MarkupType.UNDERLINE.value) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(2.0F);
                        paint.setColor(markup.color);
                        for (AnnotationBounds quad : markup.items) {
                            Rectangle rect = quad.pdfRect;
                            float startX = rect.getLeft() * canvasWidth / pdfPageWidth;
                            // The underline sits 2 page units below the quad's bottom edge.
                            float lineY = canvasHeight - (rect.getBottom() - 2.0F) * canvasHeight / pdfPageHeight;
                            canvas.drawLine(startX, lineY, rect.getRight() * canvasWidth / pdfPageWidth, lineY, paint);
                        }
                    }
                }
            }
            canvas.save();
            for (FreeTextItem freeText : freeTexts) {
                if (freeText.page == 0) {
                    // Text size 10 is in pixels and is not scaled with the page.
                    paint.setTextSize(10.0F);
                    paint.setStyle(Paint.Style.FILL);
                    // Only entries with isNew load a font from assets, defaulting to calibri.ttf.
                    // The others keep whatever typeface the paint already has.
                    if (freeText.isNew) {
                        if (freeText.fontName == null) {
                            freeText.fontName = "calibri.ttf";
                        }
                        paint.setTypeface(Typeface.createFromAsset(getAssets(), freeText.fontName));
                    }
                    paint.setColor(freeText.color);
                    String[] lines = freeText.text.split("\n");
                    for (int line = 0; line < lines.length; line++) {
                        Rectangle rect = freeText.pdfRect;
                        // Each further line is moved 20 page units down from the top edge before
                        // scaling.
                        float lineTop = rect.getTop() - line * 20;
                        canvas.drawText(lines[line], rect.getLeft() * canvasWidth / pdfPageWidth, canvasHeight - lineTop * canvasHeight / pdfPageHeight, paint);
                    }
                }
            }
            canvas.save();
            for (FreeTextItem stamp : stampAnnotations) {
                if (stamp.page == 0) {
                    paint.setStyle(Paint.Style.FILL);
                    Paint gradientPaint = new Paint();
                    Rectangle rect = stamp.pdfRect;
                    float left = rect.getLeft() * canvasWidth / pdfPageWidth;
                    float top = canvasHeight - rect.getTop() * canvasHeight / pdfPageHeight;
                    float right = rect.getRight() * canvasWidth / pdfPageWidth;
                    float bottom = canvasHeight - rect.getBottom() * canvasHeight / pdfPageHeight;
                    int background = stamp.fillColor;
                    Shader.TileMode mode = Shader.TileMode.CLAMP;
                    // The background runs diagonally from opaque white (-1) at the top left to the
                    // stamp's fillColor at the bottom right.
                    gradientPaint.setShader(new LinearGradient(left, top, right, bottom, -1, background, mode));
                    canvas.drawRoundRect(new RectF(left, top, right, bottom), 5.0F, 5.0F, gradientPaint);
                    paint.setColor(stamp.color);
                    // Style 3 is Typeface.BOLD_ITALIC. The text starts 10 page units right of the
                    // rect's left edge and 10 pixels below its top.
                    paint.setTypeface(Typeface.create(Typeface.DEFAULT, 3));
                    paint.setTextSize(7.0F);
                    canvas.drawText(stamp.text, (rect.getLeft() + 10.0F) * canvasWidth / pdfPageWidth, top + 10.0F, paint);
                }
            }
            canvas.restore();
            canvas.save();
            for (ImageState imageState : imageAnnotations) {
                if (imageState.page == 0 && imageState.image.bitmap != null) {
                    // The bitmap is stretched to the rect's size in pixels, whatever its own
                    // aspect ratio.
                    int width = (int) (imageState.pdfRect.getWidth() * canvasWidth / pdfPageWidth);
                    int height = (int) (imageState.pdfRect.getHeight() * canvasHeight / pdfPageHeight);
                    Paint imagePaint;
                    if (imageState.masked) {
                        imagePaint = new Paint();
                        PorterDuff.Mode mode = PorterDuff.Mode.DST_OUT;
                        // DST_OUT draws none of the image's colour. It clears the page under the
                        // bitmap's opaque pixels and keeps it where the bitmap is transparent.
                        imagePaint.setXfermode(new PorterDuffXfermode(mode));
                    } else {
                        imagePaint = null;
                    }
                    Bitmap scaled = Bitmap.createScaledBitmap(imageState.image.bitmap, width, height, false);
                    Rectangle rect = imageState.pdfRect;
                    canvas.drawBitmap(scaled, rect.getLeft() * canvasWidth / pdfPageWidth, canvasHeight - rect.getTop() * canvasHeight / pdfPageHeight, imagePaint);
                }
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // These bytes become the thumbnail column that addFileRecord stores in tblfiles.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            return stream.toByteArray();
        } catch (Throwable thrown) {
            // Checked exceptions such as IOException pass through rethrow unwrapped, matching the
            // throws clause.
            throw rethrow(thrown);
        }
    }


    /**
     * Shows the overflow popup from pop_more in the app's popup style. Item clicks go to
     * onMoreMenuItemClick.
     */
    public void showMoreMenu(View v) {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.mypopstyle);
        PopupMenu popup = new PopupMenu(wrapper,v);
        popup.getMenuInflater().inflate(R.menu.pop_more, popup.getMenu());
        popup.setOnMenuItemClickListener(this::onMoreMenuItemClick);
        popup.show();
    }

    /**
     * Always returns false, which tells PopupMenu the click wasn't consumed. Each case still
     * starts its own action.
     */
    public boolean onMoreMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.rateapp:
                new FeedbackHelper(MainActivity.this).showRateDialog();
                break;
            case R.id.moreapp:
                {
                    // The market: scheme opens the store app. When no app handles it,
                    // ActivityNotFoundException falls back to the store's web page.
                    try{
                        startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExampleStudio" ))

                        );
                    }catch (ActivityNotFoundException e){
                        startActivity(
                                new Intent( Intent.ACTION_VIEW,
                                        Uri.parse("http://play.google.com/store/apps/developer?id=ExampleStudio"))
                        );
                    }

                    break;
                }

            case R.id.shareapp:
                // Shares the store link as plain text through the system chooser, with a fixed
                // subject.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "PDF Reader & Cam Scanner");
                String shareMessage = "https://play.google.com/store/apps/details?id=com.example.reader_scanner";
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(Intent.createChooser(sendIntent, "Share via"));
                break;
        }
        return false;
    }

    /**
     * Starts ScanActivity with the selectContent value the listener was built with, or requests
     * storage permission first. The grant callback for that request opens the PDF picker, not the
     * scanner.
     */
    public class ScanClickListener implements View.OnClickListener {
        public int selectContent;

        public ScanClickListener(int selectContent) {
            this.selectContent = selectContent;
        }

        @Override
        public void onClick(View v) {

            if(storageGranted) {
                Intent intent=new Intent(MainActivity.this, ScanActivity.class);
                intent.putExtra("selectContent", selectContent);
                pendingRequestCode = REQUEST_SCAN;
                resultLauncher.launch(intent,null);
            }
            else {
                checkStoragePermission();
            }
        }
    }
    /**
     * Entry point for a file operation. It stores mUri and, for every action except COPY, checks
     * that iText can open the file before asking for a destination or further input. COPY goes
     * straight to the save dialog named copy.pdf without that check.
     */
    public void runOperation(Uri mUri,int action) {
        this.mUri = mUri;
        View layout;
        Toast toast;
        if (mUri != null) {
            if (action == PdfAction.COPY.value) {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/pdf")
                        .putExtra(Intent.EXTRA_TITLE, "copy.pdf");
                pendingRequestCode = 41;
                resultLauncher.launch(intent,null);
                return;
            }
            // -1: opened, 300: password required, 400: unreadable
            int status;
            try {
                final FileInputStream inputStream = (FileInputStream) getContentResolver().openInputStream(mUri);
                // This value is set only once the stream has opened. If opening without a password
                // throws BadPasswordException, the status stays 300.
                status = 300;
                try {
                    FileChannel channel = inputStream.getChannel();
                    RandomAccessSource source = new RandomAccessSourceFactory().createBestSource(channel);
                    RandomAccessFileOrArray randomAccess = new RandomAccessFileOrArray(source);
                    // selectPages("1") keeps only page 1 of this probing reader. The reader is
                    // then discarded, so the file itself is not changed.
                    PdfReader reader = new PdfReader(randomAccess, null);
                    reader.selectPages("1");
                    reader.close();
                    status = -1;
                }
                catch (BadPasswordException e) {

                }
                catch (IOException e) {
                    e.printStackTrace();
                    status = 400;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                status = 400;
            }

            if (status == -1) {
                // The file opens without a password, so none from an earlier file is kept.
                password = "";
                if (action == PdfAction.EXTRACT.value) {
                    extractPages();
                    return;
                }
                if (action == PdfAction.SPLIT.value) {
                    pickFolder();
                    return;
                }
                if (action == PdfAction.COMPRESS.value) {
                    startCompressedSave();
                    return;
                }
                if (action == PdfAction.NCOPY.value) {
                    startNUpSave();
                    return;
                }
                if (action == PdfAction.ENCRYPT.value) {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("application/pdf")
                            .putExtra(Intent.EXTRA_TITLE, "encrypted.pdf");
                    pendingRequestCode = 43;
                    resultLauncher.launch(intent,null);
                    return;
                }
                // Once the file has opened, an action matching none of these does nothing.
                if (action == PdfAction.ARRPAGES.value) {
                    openPageOrganizer(this.mUri);
                }
                return;
            }
            // A protected file brings up a password prompt, and PasswordDialogListener receives
            // the field and the action. ENCRYPT on a protected file skips the prompt and falls
            // through to the processing error.
            if (status == 300 && action != PdfAction.ENCRYPT.value) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.passinfo));
                EditText editText = new EditText(this);
                // Input type 1 is InputType.TYPE_CLASS_TEXT, so the password is shown as it is
                // typed.
                editText.setInputType(1);
                builder.setView(editText);
                builder.setPositiveButton(getString(R.string.ok), new PasswordDialogListener(this, editText, action));
                builder.setNegativeButton(getString(R.string.cancel), new PasswordCancelListener(this));
                builder.show();
                return;
            }
            // An unreadable file (400) shows the open error for every action except ENCRYPT, which
            // shows the processing error, as it does for a protected file.
            if (action != PdfAction.ENCRYPT.value) {
                String message = getString(R.string.openerr);
                layout = getLayoutInflater().inflate(R.layout.toast_layout,null);
                TextView tv = layout.findViewById(R.id.txtsms);
                tv.setText(message);
                tv.setTextColor(Color.WHITE);

                layout.setPadding(5,5,5,1);
                toast=new Toast(MainActivity.this);
            } else {
                String message = getString(R.string.processerr);
                layout = getLayoutInflater().inflate(R.layout.toast_layout,null);
                TextView tv = layout.findViewById(R.id.txtsms);
                tv.setText(message);
                tv.setTextColor(Color.WHITE);

                layout.setPadding(5,5,5,1);
                toast=new Toast(MainActivity.this);
            }
        } else {
            // A null Uri starts no operation and only shows the processing error.
            String message = getString(R.string.processerr);
            layout = getLayoutInflater().inflate(R.layout.toast_layout,null);
            TextView tv = layout.findViewById(R.id.txtsms);
            tv.setText(message);
            tv.setTextColor(Color.WHITE);
            layout.setPadding(5,5,5,1);
            toast=new Toast(MainActivity.this);
        }
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
    /**
     * Multiple selection is allowed, so one result can carry several PDF Uris.
     */
    public final void pickPdfFiles() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("application/pdf");
        pendingRequestCode = 2;
        resultLauncher.launch(intent, null);
    }

    /**
     * Asks for a folder with read and write grants, which the split flow needs to create its
     * output files. If no app handles the tree picker, a toast asks the user to install a file
     * manager.
     */
    public void pickFolder(){
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        try {
            pendingRequestCode = 0; //open folder picker
            resultLauncher.launch(intent, null);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Prompts for a page list, then asks where to save extractpages.pdf. The key listener admits
     * only digits, commas and hyphens, and the form of the text isn't checked, so "5-" or ",," is
     * stored as typed.
     */
    public final void extractPages(){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = getString(R.string.pageinput);
        builder.setTitle(title);

        final EditText editText = new EditText(this);
        editText.setKeyListener(DigitsKeyListener.getInstance("0123456789,-"));
        editText.setHint("e.g 1,2,5-9,15-20");
        builder.setView(editText);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                pageInput = editText.getText().toString();
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/pdf")
                        .putExtra(Intent.EXTRA_TITLE, "extractpages.pdf");
                pendingRequestCode = 45;
                resultLauncher.launch(intent,null); //save as
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Cancel only closes the prompt, and pageInput keeps its earlier value.
                dialog.cancel();
            }
        });
        builder.show();

    }

    /**
     * Copies pages start through start + count − 1 of reader into "file_<start>.pdf" inside folder, so
     * at most count pages get copied. Example: start 3 and count 2 copy pages 3 and 4. The loop also stops
     * once page exceeds reader.getNumberOfPages().
     */
    public final void writePageRange(int start, int count, PdfReader reader, DocumentFile folder) {
        try {
            Document document = new Document(PageSize.A4, 36.0F, 36.0F, 36.0F, 36.0F);
            Uri uri = folder.createFile("application/pdf","file_" + start + ".pdf").getUri();
            FileOutputStream outputStream = (FileOutputStream) getContentResolver().openOutputStream(uri);
            // PdfSmartCopy writes resources that are identical across pages, such as fonts, only
            // once in each output file.
            PdfSmartCopy writer = new PdfSmartCopy(document, outputStream);

            document.open();
            // iText page numbers are 1-based, and a start past the last page adds no pages.
            for (int page = start; page < start + count && reader.getNumberOfPages() >= page; page++) {
                writer.addPage(writer.getImportedPage(reader,page));
            }
            document.close();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Passes the source Uri as a string under filepath, with the custom action actionselect, to
     * PageOrganizerActivity.
     */
    public final void openPageOrganizer(Uri uri) {
        Intent intent = new Intent(this, PageOrganizerActivity.class);
        intent.setAction("actionselect");
        intent.putExtra("filepath", uri.toString());

        pendingRequestCode = REQUEST_OPEN_PDF;
        resultLauncher.launch(intent,null);
    }

    /**
     * Loads preferences, forwards an incoming VIEW or SEND intent to PdfViewActivity, and builds
     * the list, search, sort, menu and floating buttons. It then checks storage permission and
     * starts loading the recorded files and the ad on background executors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_page_organizer);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        Intent intent = getIntent();
        // A file opened from another app is passed on as ACTION_SEND with the Uri in EXTRA_STREAM
        // and a read grant, so the viewer gets the same intent form for VIEW and SEND.
        if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            Intent viewerIntent = new Intent(this, PdfViewActivity.class);
            viewerIntent.setType(getContentResolver().getType(intent.getData()));
            viewerIntent.putExtra(Intent.EXTRA_STREAM, intent.getData());
            viewerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            viewerIntent.setAction(Intent.ACTION_SEND);
            pendingRequestCode = REQUEST_OPEN_PDF;
            resultLauncher.launch(viewerIntent,null);
        }
        if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEND)) {
            Intent viewerIntent = new Intent(this, PdfViewActivity.class);
            viewerIntent.setType(getContentResolver().getType(intent.getParcelableExtra(Intent.EXTRA_STREAM)));
            viewerIntent.putExtra(Intent.EXTRA_STREAM, (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
            viewerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            viewerIntent.setAction(Intent.ACTION_SEND);
            pendingRequestCode = REQUEST_OPEN_PDF;
            resultLauncher.launch(viewerIntent,null);
        }

        dbHelper = new FileDatabase(this);
        progressDialog = new ProgressDialog(this);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // A span count of 1 makes the grid a single column.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1);

        ImageButton sort = findViewById(R.id.sort);
        SearchView txtSearch = findViewById(R.id.search);

        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new PdfFileAdapter(this, displayFiles, this,gridLayoutManager);
        MainItemMoveCallback mainItemMoveCallback = new MainItemMoveCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(mainItemMoveCallback);
        // Attaching must happen before startDrag can move rows.
        itemTouchHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);
        ImageButton setting = findViewById(R.id.setting);

        txtSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                displayFiles.clear();
                for (FileEntry d : files) {
                    if (d.fileName != null && d.fileName.toLowerCase().contains(newText.toLowerCase())) {
                        displayFiles.add(d);
                    }
                }
                adapter.notifyDataSetChanged();
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

        sort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContextThemeWrapper wrapper = new ContextThemeWrapper(MainActivity.this, R.style.mypopstyle);
                PopupMenu popup = new PopupMenu(wrapper,v);
                popup.getMenuInflater().inflate(R.menu.popmenu_sort, popup.getMenu());
                popup.setOnMenuItemClickListener(new SortMenuListener(MainActivity.this));
                popup.show();

            }

        });

        setting.setOnClickListener(this::showMoreMenu);

        fabMain = findViewById(R.id.fab);
        fabAddPdf = findViewById(R.id.fab1);
        fabImageToPdf = findViewById(R.id.fab2);
        fabScanDocument = findViewById(R.id.fab3);
        fabDownload = findViewById(R.id.fab4);

        fabClose = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_close);
        fabOpen = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_open);
        fabClockwise = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_rotate_clock);
        fabAnticlockwise = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_rotate_anticlock);

        textPdf = findViewById(R.id.textview_pdf);
        textImage = findViewById(R.id.textview_image);
        textScan = findViewById(R.id.textview_txt);
        textDownload = findViewById(R.id.textview_download);

        fabMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closing hides all four labels and buttons but animates only three of the
                // buttons. Only image-to-PDF and add-PDF are made unclickable.
                if (isFabOpen) {
                    textPdf.setVisibility(View.GONE);
                    textImage.setVisibility(View.GONE);
                    textScan.setVisibility(View.GONE);
                    textDownload.setVisibility(View.GONE);
                    fabDownload.setVisibility(View.GONE);
                    fabScanDocument.setVisibility(View.GONE);
                    fabAddPdf.setVisibility(View.GONE);
                    fabImageToPdf.setVisibility(View.GONE);
                    fabImageToPdf.startAnimation(fabClose);
                    fabAddPdf.startAnimation(fabClose);
                    fabScanDocument.startAnimation(fabClose);
                    fabMain.startAnimation(fabAnticlockwise);
                    fabImageToPdf.setClickable(false);
                    fabAddPdf.setClickable(false);
                    isFabOpen = false;
                } else {

                    textPdf.setVisibility(View.VISIBLE);
                    textImage.setVisibility(View.VISIBLE);
                    textScan.setVisibility(View.VISIBLE);
                    fabImageToPdf.setVisibility(View.VISIBLE);
                    textDownload.setVisibility(View.VISIBLE);
                    fabDownload.setVisibility(View.VISIBLE);
                    fabAddPdf.setVisibility(View.VISIBLE);
                    fabScanDocument.setVisibility(View.VISIBLE);
                    fabImageToPdf.startAnimation(fabOpen);
                    fabAddPdf.startAnimation(fabOpen);
                    fabScanDocument.startAnimation(fabOpen);
                    fabMain.startAnimation(fabClockwise);
                    fabImageToPdf.setClickable(true);
                    fabAddPdf.setClickable(true);
                    isFabOpen = true;
                }
            }
        });
        fabImageToPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFabOpen) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    intent.setType("image/*");
                    intent.setAction( Intent.ACTION_GET_CONTENT );
                    pendingRequestCode = 10;
                    resultLauncher.launch(intent,null);
                }
            }
        });
        fabScanDocument.setOnClickListener(new ScanClickListener(4));
        fabAddPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFabOpen) {
                    if(storageGranted)
                        pickPdfFiles();
                    else
                        checkStoragePermission();
                }
            }
        });

        fabDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shows a URL dialog that can't be cancelled by back or outside taps. Only its
                // Cancel and OK buttons close it, and OK passes the typed link to downloadFile.
                if(storageGranted) {
                    final Dialog dialog=new Dialog(MainActivity.this);
                    dialog.setContentView(R.layout.dialog_url_input);
                    dialog.setCancelable(false);
                    Button cancel=dialog.findViewById(R.id.btcancel);
                    cancel.setOnClickListener(view -> dismissDialog(dialog, view));
                    Button ok=dialog.findViewById(R.id.btok);
                    ok.setOnClickListener(view -> onUrlConfirmed(dialog, view) );

                    dialog.show();
                }
                else
                    checkStoragePermission();
            }
        });

        // On API 23 and above, write permission is checked first; if it is missing, it is
        // requested with code 1234 and nothing loads now. With write permission granted, read
        // permission is checked and requested with code 123 if missing. Only when both are granted
        // does storageGranted become true and the recorded files load.
        if (checkStoragePermission()) {
            boolean bothPerm=true;
            if (Build.VERSION.SDK_INT >= 23) {
                if (checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE")!= PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 123);
                    bothPerm=false;
                }
            }
            if(bothPerm) {
                storageGranted = true;

                // A one-thread executor runs LoadDocumentsTask off the UI thread. shutdown lets
                // that task finish but accepts no more work.
                ExecutorService executor = Executors.newFixedThreadPool(1);
                executor.execute(new LoadDocumentsTask(this));
                executor.shutdown();
            }

        }
        // The ad loads on its own executor. Errors in finding the view or queuing the task are
        // printed and otherwise ignored.
        try{
            adView = findViewById(R.id.adView);
            try{
                ExecutorService executor = Executors.newFixedThreadPool(1);
                executor.execute(new LoadAdTask(this, adView));
                executor.shutdown();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }


    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        try{
            // Removes the whole external cache directory, the directory itself included, on each
            // destroy. A failure is printed and ignored.
            deleteRecursive(getExternalCacheDir());
        }
        catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }


    @Override
    public void onStop() {
        super.onStop();
        // Stores each visible entry's index as its order, so the first row gets 0. With a search
        // active, only the matching rows are renumbered, starting from 0.
        if(saveOnStop){
            try{
                for (int i = 0; i < displayFiles.size(); i++) {
                    FileEntry item = displayFiles.get(i);
                    dbHelper.updateOrder(item.fileName, i);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes depth-first and stops at the first child that can't be deleted, returning false. A
     * null path, or one that is neither a file nor a directory, also gives false.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            for (String child : fileOrDirectory.list())
                if(!deleteRecursive(new File(fileOrDirectory, child)))
                    return false;
            return fileOrDirectory.delete();
        }

        if(fileOrDirectory!=null && fileOrDirectory.isFile())
            return fileOrDirectory.delete();
        return false;
    }

    public void onUrlConfirmed(Dialog dialog,View view) {
        EditText editText=dialog.findViewById(R.id.edit_url);
        dialog.dismiss();
        // The link text is passed unchanged; downloadFile does no URL checking of its own.
        downloadFile(editText.getText().toString());
    }

    public static void dismissDialog(Dialog dialog,View view) {
        dialog.dismiss();
    }

    /**
     * The target file goes in mydownloads under the app's external files directory, named by
     * System.currentTimeMillis with a .pdf ending whatever the link points to. The progress dialog
     * is shown before the task is queued. mkdir creates only the last level.
     */
    public final void downloadFile(String link){

        File rootFolder= new File(getExternalFilesDir(null)+ "/mydownloads");

        if (!rootFolder.exists()) {
            rootFolder.mkdir();
        }
        String fileName = System.currentTimeMillis() + ".pdf";
        File destFile = new File(rootFolder.getAbsolutePath() + "/" + fileName);

        ExecutorService executor = Executors.newFixedThreadPool(1);
        progressDialog.setTitle(getString(R.string.downprogress));
        progressDialog.show();
        executor.execute(new DownloadTask(this,link,destFile));
        executor.shutdown();
    }

    /**
     * Returns true when write permission is held, or below API 23, where install-time grants
     * apply. Otherwise it starts a request with code 1234 and returns false at once, before the
     * user answers.
     */
    public boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                    == PackageManager.PERMISSION_GRANTED) {
                return true;

            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1234);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * Returns JPEG bytes at quality 95, or null when BitmapHelpers.decodeUri gives no bitmap.
     */
    public final byte[] loadThumbnailBytes(Uri uri) throws IOException {
        Bitmap bitmap = BitmapHelpers.decodeUri(MainActivity.this,uri,1600,2066);
        byte[] bitmapData=null;

        if(bitmap!=null){
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, baos);
            bitmapData = baos.toByteArray();

        }
        return bitmapData;
    }

    /**
     * Shows or hides the remove button and sets a new click listener each time, replacing the
     * previous one.
     */
    public void setRemoveButtonVisible(boolean visible){
        Button remove=findViewById(R.id.btremove);
        remove.setVisibility(visible? View.VISIBLE:View.GONE);
        remove.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Loops over files while removing from displayFiles, so the list being
                        // looped over is not changed during the loop. files itself is pruned
                        // afterwards with removeIf.
                        for (FileEntry item : files) {
                            if (item.orderInList == 1) {
                                displayFiles.remove(item);
                                SQLiteOpenHelper helper = dbHelper;
                                try {
                                    // Deletes by filename, so every row with that name is deleted,
                                    // including rows of other entries that share the name.
                                    helper.getWritableDatabase().delete("tblfiles", "filename=?", new String[]{item.fileName});
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // selectedCount drops by one for each removed entry.
                                adapter.selectedCount--;
                            }
                        }
                        // The selected entries leave files too; entries hidden by a search stay.
                        files.removeIf(item -> item.orderInList == 1);
                        adapter.notifyDataSetChanged();
                        remove.setVisibility(View.GONE);
                        Button merge=findViewById(R.id.btmerge);
                        merge.setVisibility(View.GONE);
                    }
                }
        );
    }

    /**
     * Shows or hides the merge button. Its listener merges the selected visible PDFs into one file
     * through createPdfDocument.
     */
    public void setMergeButtonVisible(boolean visible){
        Button merge=findViewById(R.id.btmerge);
        merge.setVisibility(visible? View.VISIBLE:View.GONE);
        merge.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each click merges only the entries selected now.
                        pdfUris.clear();
                        // Emptying imagePaths makes mergeDocuments take its PDF branch.
                        imagePaths.clear();
                        for (FileEntry d : displayFiles) {
                            if(d.orderInList == 1) {
                                pdfUris.add(Uri.parse(d.filePath));
                            }
                        }
                        // At least two selected files are needed; with one or none, the click does
                        // nothing.
                        if(pdfUris.size()>1){
                            createPdfDocument(MainActivity.this);
                        }
                    }
                }
        );
    }

    @Override
    public void startDrag(RecyclerView.ViewHolder holder) {
        if (holder!=null)
            itemTouchHelper.startDrag(holder);
    }

    /**
     * Codes 1234 (write) and 123 (read) set storageGranted from the first result. An empty
     * grantResults, as when the request is cancelled, counts as denied. A write grant also opens
     * the PDF picker. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case 1234: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    storageGranted=true;
                    pickPdfFiles();

                } else {
                    storageGranted=false;
                }

                return;
            }
            case 123:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    storageGranted=true;
                } else
                    storageGranted=false;
                return;
        }


        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        // The rate dialog appears only when launchCount exceeds 4 and alreadyshow is unset. The
        // flag is saved before the dialog shows, so it appears at most once while the preferences
        // persist.
        super.onResume();
        if(!preferences.getBoolean("alreadyshow",false)&& launchCount>4) {
            preferences.edit().putBoolean("alreadyshow",true).apply();
            new FeedbackHelper(MainActivity.this).showRateDialog();
        }
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable, checked or not, is
        // thrown as it is. The method never returns; callers write throw rethrow(...) only so the
        // statement visibly ends.
        throw (T) thrown;
    }

}
