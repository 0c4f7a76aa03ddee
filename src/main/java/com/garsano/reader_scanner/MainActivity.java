package com.garsano.reader_scanner;

import a.a.b.a.i;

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

import androidx.appcompat.app.AlertController;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.pdf.common.AdLoadTask;
import app.pdf.AnnotationBounds;
import app.pdf.common.AppearanceImage;
import app.pdf.common.AppearancePathParser;
import app.pdf.DrawingState;
import app.pdf.FeedbackHelper;
import app.pdf.FileDatabase;
import app.pdf.FileEntry;
import app.pdf.common.FreeTextContentCollector;
import app.pdf.FreeTextItem;
import app.pdf.HighlightAnnotation;
import app.pdf.ImageState;
import app.pdf.InkAnnotation;
import app.pdf.common.InkPoint;
import app.pdf.LoadDocumentsTask;
import app.pdf.MainItemMoveCallback;
import app.pdf.MarkupType;
import app.pdf.OpenUriRunnable;
import app.pdf.OutputFormat;
import app.pdf.common.PasswordCancelListener;
import app.pdf.common.PasswordDialogListener;
import app.pdf.common.PdfAction;
import app.pdf.PdfFileAdapter;
import app.pdf.common.QuadBounds;
import app.pdf.ShowErrorToast;
import app.pdf.ShowProcessErrorToast;
import app.pdf.SortMenuListener;
import app.pdf.common.StampContentCollector;
import app.pdf.ViewHolderBinder;

import b.a.e.h.c_2;
import b.a0.t;
import b.b.k.g;
import b.b.k.j;
import b.b.o.v0;
import b.v.e.n;

import c.c.b.b.h.a.wt2;
import c.d.b.f0;
import c.d.b.g0;
import c.d.b.i0;
import c.d.b.k;
import c.d.b.q;
import c.d.b.u0.d_2;
import c.d.b.u0.l;
import c.d.b.w0.b4;
import c.d.b.w0.d3;
import c.d.b.w0.e1;
import c.d.b.w0.g2;
import c.d.b.w0.i2;
import c.d.b.w0.j1;
import c.d.b.w0.k3;
import c.d.b.w0.l0;
import c.d.b.w0.l2;
import c.d.b.w0.m3;
import c.d.b.w0.n3;
import c.d.b.w0.o1;
import c.d.b.w0.t0;
import c.d.b.w0.t4.b_2;
import c.d.b.w0.v4.o;
import c.d.b.w0.w3;

import com.garsano.reader_scanner.scanner.ScanActivity;
import com.gemalto.jp2.JP2Decoder;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends j implements ViewHolderBinder {

    public PdfFileAdapter adapter;
    public n itemTouchHelper;
    public FloatingActionButton fabMain,fabMerge,fabScan,fabAddImage,fabDownload;
    public Animation fabOpen,fabClose,fabClockwise,fabAnticlockwise;
    public TextView textPdf,textImage,textTxt,textDownload;
    public FileDatabase dbHelper;
    public ProgressDialog progressDialog;
    /**
     * REQUEST_OPEN_PDF and REQUEST_SCAN hold 90 and 91, the same values assigned as literals
     * below. launchCount starts at 1, and onResume shows the rate dialog only once it exceeds 4.
     */
    public static int launchCount=1,REQUEST_OPEN_PDF=90,REQUEST_SCAN=91;
    public SharedPreferences preferences;
    public static AdView adView;
    /**
     * files holds every entry. displayFiles is the search-filtered view handed to the adapter.
     */
    public final ArrayList<FileEntry> files = new ArrayList<>(), displayFiles=new ArrayList<>();
    public Boolean isFabOpen = false;
    public boolean storageGranted=false,saveOnStop=false,bothPermission=false;
    public String pageInput;
    public Uri mUri;
    public final List<String> imagePaths = new ArrayList<>();
    public final List<Uri> pdfUris = new ArrayList<>();
    /**
     * The annotation lists are copy-on-write, so they can be iterated while other code adds to
     * them without a ConcurrentModificationException.
     */
    public final List<InkAnnotation> strLists = new CopyOnWriteArrayList<>();
    public final List<HighlightAnnotation> rectLists = new CopyOnWriteArrayList<>();
    public final List<DrawingState> highlightLists = new CopyOnWriteArrayList<>();
    public final List<FreeTextItem> txtLists = new CopyOnWriteArrayList<>();
    public String annotation = "";
    public final List<ImageState> strAnnotations = new CopyOnWriteArrayList<>();
    public final List<FreeTextItem> freeTextAnnotations = new CopyOnWriteArrayList<>();
    public final List<InkAnnotation> shapeAnnotations = new CopyOnWriteArrayList<>();

    /**
     * REQUEST_OPEN is set right before each launch through launchSomeActivity, whose results go to
     * ActivityResultHandler. It is a single field, so a second launch before the first returns
     * overwrites it. requestType is -1 when unset, and saveImagesToTree resets it.
     */
    public int requestType=-1,REQUEST_OPEN=0;
    public b.a.e.c_2<Intent> launchSomeActivity = q(new c_2(), new ActivityResultHandler(this));

    public static void createPdfDocument(MainActivity activity) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/pdf")
                .putExtra(Intent.EXTRA_TITLE, "result.pdf");
        activity.REQUEST_OPEN = 40;
        activity.launchSomeActivity.a(intent,null);

    }

    /**
     * Writes either the imagePaths images, one per page, or the pdfUris documents in order to
     * outputFileUri, then posts OpenUriRunnable.
     */
    public static void mergeDocuments(MainActivity activity, Uri outputFileUri) {
        Runnable errorRunnable;
        try {
            c.d.b.j document = new c.d.b.j(f0.b, 36.0F, 36.0F, 36.0F, 36.0F);
            w3.Q(document, activity.getContentResolver().openOutputStream(outputFileUri));
            document.c();

            // Images take precedence. When imagePaths has entries, pdfUris is not read and keeps
            // its contents.
            if(activity.imagePaths.size()>0)
            {
                for (int i = 0; i < activity.imagePaths.size(); i++) {
                    Uri uri = Uri.parse(activity.imagePaths.get(i));
                    document.h.v();
                    byte[] imageBytes = activity.loadThumbnailBytes(uri);
                    // An image that loadThumbnailBytes can't load is left out of the output
                    // without an error.
                    if(imageBytes!=null){
                        q img = new c.d.b.w(imageBytes);
                        img.S(document.h.v(), document.h.h());
                        img.B = 1;

                        document.a(img);
                        document.a(new g0());
                    }

                }

                document.close();
                // The list is cleared only after the document is closed. On an exception it keeps
                // its contents.
                activity.imagePaths.clear();

            }

            else if(activity.pdfUris.size()>0){

                c.d.b.j copyDocument = new c.d.b.j(f0.b, 36.0F, 36.0F, 36.0F, 36.0F);
                e1 copy = new e1(copyDocument, activity.getContentResolver().openOutputStream(outputFileUri));
                copyDocument.c();

                for (Uri uri : activity.pdfUris) {
                    FileChannel channel = ((FileInputStream) activity.getContentResolver().openInputStream(uri)).getChannel();
                    // files up to 64 MB are mapped into memory, larger ones are read in chunks
                    l source = channel.size() <= 67108864L ? new d_2(channel) : new c.d.b.u0.j(channel);
                    c.d.b.u0.e_2 source1 = new c.d.b.u0.e_2(source);
                    b4 randomAccess = new b4(source1);
                    copy.c0(new d3(randomAccess, null));
                }

                copyDocument.close();

                // Cleared only after the copy succeeded, like imagePaths above.
                activity.pdfUris.clear();

            }

            // UI work is posted with runOnUiThread, so this method can run on a worker thread.
            activity.runOnUiThread(new OpenUriRunnable(activity,outputFileUri));
            return;
        }
        catch (SecurityException e){
            // A SecurityException gets its own toast; k and IOException share the processing-error
            // toast.
            errorRunnable = new ShowErrorToast(activity);
        }
        catch (k | IOException e) {
            errorRunnable = new ShowProcessErrorToast(activity);
        }
        activity.runOnUiThread(errorRunnable);
    }

    /**
     * Writes each imagePaths entry as "<index>_IMG.jpg" into a "scanned_images" folder created
     * under the picked tree.
     */
    public static void saveImagesToTree(MainActivity activity, Uri treeUri) {
        Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri,
                DocumentsContract.getTreeDocumentId(treeUri));

        b.n.a.a_2 imgFolder = new b.n.a.c_2(
                null, activity, docUri).a("scanned_images");

        try {
            // Any failure, including an image BitmapFactory can't decode (null bitmap), ends the
            // loop. Files already written stay in the folder.
            for (int i = 0; i < activity.imagePaths.size(); i++) {
                b.n.a.a_2 imgFile = imgFolder.b("image/*", i + "_IMG.jpg");
                FileOutputStream out = (FileOutputStream) activity.getContentResolver().openOutputStream(
                        ((b.n.a.c_2) imgFile).b);
                InputStream in = activity.getContentResolver().openInputStream(Uri.parse(activity.imagePaths.get(i)));
                Bitmap bitmap = BitmapFactory.decodeStream(in);

                // Quality is 100 when requestType matches the IMG type and 70 otherwise.
                bitmap.compress(Bitmap.CompressFormat.JPEG, activity.requestType == OutputFormat.IMG.intType ? 100 : 70, out);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            // requestType goes back to -1 whether or not saving succeeded.
            activity.requestType = -1;
        }
    }

    /**
     * Writes a copy of mUri to uri. When the password isn't blank, it is used as both the user and
     * the owner password.
     */
    public static void encryptPdf(MainActivity activity, Uri uri, String password) throws k, IOException {
        FileOutputStream outputStream = (FileOutputStream) activity.getContentResolver().openOutputStream(uri);
        FileChannel channel = ((FileInputStream) activity.getContentResolver().openInputStream(activity.mUri)).getChannel();
        l source = channel.size() <= 67108864L ? new d_2(channel) : new c.d.b.u0.j(channel);
        c.d.b.u0.e_2 source1 = new c.d.b.u0.e_2(source);
        b4 randomAccess = new b4(source1);
        d3 reader = new d3(randomAccess, null);
        m3 stamper = new m3(reader, outputStream);
        // A blank or whitespace-only password skips all encryption setup, but the document is
        // still rewritten to uri by the calls at the end.
        if (!password.trim().equals("")) {
            // User and owner passwords are the same bytes.
            byte[] userPassword = password.getBytes();
            byte[] ownerPassword = password.getBytes();
            n3 stamperImp = stamper.a;
            int permsOffset = 0;
            // These three checks throw k before any encryption state is placed on the writer.
            if (stamperImp.K0) {
                String message = c.d.b.s0.a_2.b("append.mode.does.not.support.changing.the.encryption.status");
                throw new k(message);
            }
            if (stamperImp.m.e() > 1) {
                String message = c.d.b.s0.a_2.b("content.was.already.written.to.the.output");
                throw new k(message);
            }
            w3 writer = stamper.a;
            if (writer.j.f) {
                String message = c.d.b.s0.a_2.b("encryption.can.only.be.added.before.opening.the.document");
                throw new k(message);
            }
            (writer.z = new o1()).l(2, 0);
            o1 encryption = writer.z;
            if (ownerPassword == null || ownerPassword.length == 0) {
                ownerPassword = encryption.o.digest(o1.d());
            }
            int revision = encryption.k;
            // Clears the two lowest bits after the OR. For revision 3, 4 or 5 this gives 0x804 |
            // -3904 = -1852 (0xFFFFF8C4); otherwise 0x804 | -64 = -60 (0xFFFFFFC4). Neither value
            // has those bits set to begin with.
            int permissions = (0x804 | (revision != 3 && revision != 4 && revision != 5 ? -64 : -3904)) & ~3;
            long permissionsValue = encryption.i_3 = permissions;
            if (encryption.k == 5) {
                // AES-256: build the user, owner and permission entries
                try {
                    if (userPassword == null) {
                        userPassword = new byte[0];
                    }
                    encryption.j = o1.d();
                    byte[] userValidationSalt = c.d.b.w0.p4.c_2.a(8);
                    byte[] userKeySalt = c.d.b.w0.p4.c_2.a(8);
                    encryption.a = c.d.b.w0.p4.c_2.a(32);
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    // Only the first 127 bytes of the password are hashed, so a longer password
                    // hashes the same as its 127-byte prefix.
                    digest.update(userPassword, 0, Math.min(userPassword.length, 127));
                    digest.update(userValidationSalt);
                    // digest(buf, 0, 32) writes the 32-byte SHA-256 result into the start of a
                    // fresh 48-byte entry and resets the digest. The next update therefore starts
                    // a new hash, which lets one MessageDigest be reused below.
                    digest.digest(encryption.e = new byte[48], 0, 32);
                    // Layout of the 48-byte entry: bytes 0–31 hold the hash, 32–39 the validation
                    // salt and 40–47 the key salt.
                    System.arraycopy(userValidationSalt, 0, encryption.e, 32, 8);
                    System.arraycopy(userKeySalt, 0, encryption.e, 40, 8);
                    digest.update(userPassword, 0, Math.min(userPassword.length, 127));
                    digest.update(userKeySalt);
                    // This second hash, over the password and the key salt, becomes the key that
                    // wraps the file key in encryption.a.
                    byte[] userHash = digest.digest();
                    e.b.d.f.a_2 userEngine = new e.b.d.f.a_2();
                    e.b.d.h.a_2 userCipher = new e.b.d.h.a_2(userEngine);
                    userCipher.c(true, new e.b.d.j.a_2(userHash));
                    byte[] fileKey = encryption.a;
                    int userLength = encryption.a.length;
                    // The loop below only handles whole blocks, so a file key whose length isn't a
                    // multiple of the block size is refused here.
                    if (userLength % userCipher.b() != 0) {
                        String message = "Not multiple of block: " + userLength;
                        throw new IllegalArgumentException(message);
                    }
                    byte[] userEncryptedKey = new byte[userLength];
                    int userOutOffset = 0;
                    int userInOffset = 0;
                    // Encrypts the file key one block at a time, advancing input and output by the
                    // block size. For example, a 32-byte key with 16-byte blocks takes two passes.
                    while (userLength > 0) {
                        userCipher.a(fileKey, userInOffset, userEncryptedKey, userOutOffset);
                        userLength -= userCipher.b();
                        userOutOffset += userCipher.b();
                        userInOffset += userCipher.b();
                    }
                    encryption.g = userEncryptedKey;
                    byte[] ownerValidationSalt = c.d.b.w0.p4.c_2.a(8);
                    byte[] ownerKeySalt = c.d.b.w0.p4.c_2.a(8);
                    // The owner hashes also take in the complete 48-byte user entry e. The user
                    // entry must therefore be finished before this point.
                    digest.update(ownerPassword, 0, Math.min(ownerPassword.length, 127));
                    digest.update(ownerValidationSalt);
                    digest.update(encryption.e);
                    digest.digest(encryption.d = new byte[48], 0, 32);
                    System.arraycopy(ownerValidationSalt, 0, encryption.d, 32, 8);
                    System.arraycopy(ownerKeySalt, 0, encryption.d, 40, 8);
                    digest.update(ownerPassword, 0, Math.min(ownerPassword.length, 127));
                    digest.update(ownerKeySalt);
                    digest.update(encryption.e);
                    byte[] ownerHash = digest.digest();
                    e.b.d.f.a_2 ownerEngine = new e.b.d.f.a_2();
                    e.b.d.h.a_2 ownerCipher = new e.b.d.h.a_2(ownerEngine);
                    ownerCipher.c(true, new e.b.d.j.a_2(ownerHash));
                    byte[] ownerFileKey = encryption.a;
                    int ownerLength = encryption.a.length;
                    if (ownerLength % ownerCipher.b() != 0) {
                        String message = "Not multiple of block: " + ownerLength;
                        throw new IllegalArgumentException(message);
                    }
                    byte[] ownerEncryptedKey = new byte[ownerLength];
                    int ownerInOffset = 0;
                    int ownerOutOffset = 0;
                    while (ownerLength > 0) {
                        ownerCipher.a(ownerFileKey, ownerInOffset, ownerEncryptedKey, ownerOutOffset);
                        ownerLength -= ownerCipher.b();
                        ownerOutOffset += ownerCipher.b();
                        ownerInOffset += ownerCipher.b();
                    }
                    encryption.f = ownerEncryptedKey;
                    // Starts from 16 bytes from the same source as the salts. Bytes 0–3 get the
                    // permissions, lowest byte first, 4–7 get -1 and 8–11 the values below; only
                    // 12–15 keep their initial values.
                    byte[] permsBlock = c.d.b.w0.p4.c_2.a(16);
                    // Lowest byte first: for permissions -60 (0xFFFFFFC4), bytes 0–3 become C4,
                    // FF, FF, FF.
                    permsBlock[0] = (byte) permissions;
                    permsBlock[1] = (byte) (permissions >> 8);
                    permsBlock[2] = (byte) (permissions >> 16);
                    permsBlock[3] = (byte) (permissions >> 24);
                    permsBlock[4] = -1;
                    permsBlock[5] = -1;
                    permsBlock[6] = -1;
                    permsBlock[7] = -1;
                    permsBlock[8] = encryption.q ? (byte) 84 : (byte) 70;
                    permsBlock[9] = 97;
                    permsBlock[10] = 100;
                    permsBlock[11] = 98;
                    byte[] permsKey = encryption.a;
                    e.b.d.f.a_2 permsEngine = new e.b.d.f.a_2();
                    e.b.d.h.a_2 permsCipher = new e.b.d.h.a_2(permsEngine);
                    permsCipher.c(true, new e.b.d.j.a_2(permsKey));
                    int permsLength = permsBlock.length;
                    if (permsLength % permsCipher.b() != 0) {
                        String message = "Not multiple of block: " + permsLength;
                        throw new IllegalArgumentException(message);
                    }
                    byte[] encryptedPerms = new byte[permsLength];
                    int permsOutOffset = 0;
                    while (permsLength > 0) {
                        // permsOffset is declared before the revision checks with value 0 and
                        // serves only as the input offset of this loop.
                        permsCipher.a(permsBlock, permsOffset, encryptedPerms, permsOutOffset);
                        permsLength -= permsCipher.b();
                        permsOutOffset += permsCipher.b();
                        permsOffset += permsCipher.b();
                    }
                    encryption.h = encryptedPerms;
                } catch (Exception ex) {
                    // Any failure while building the entries, including the block-size checks
                    // above, surfaces wrapped in c.d.b.m.
                    throw new c.d.b.m(ex);
                }
            } else {
                // For other revisions the owner entry d is built from both padded passwords first,
                // because the next step takes it as input together with the permissions.
                byte[] paddedUserPassword = encryption.j(userPassword);
                encryption.d = encryption.c(paddedUserPassword, encryption.j(ownerPassword));
                encryption.n(encryption.j = o1.d(), paddedUserPassword, encryption.d, permissionsValue);
                encryption.o();
            }
        }
        stamper.b();
        reader.f();
    }

    /**
     * Re-encodes the qualifying image streams of mUri as JPEG and writes the result to uri. A
     * non-empty password is used to open a protected source.
     */
    public static void compressPdf(MainActivity activity, Uri uri, String password) throws IOException {
        FileChannel channel = ((FileInputStream) activity.getContentResolver().openInputStream(activity.mUri)).getChannel();
        l source = channel.size() <= 67108864L ? new d_2(channel) : new c.d.b.u0.j(channel);
        c.d.b.u0.e_2 source1 = new c.d.b.u0.e_2(source);
        b4 randomAccess = new b4(source1);
        // An empty password opens the source with no password bytes at all.
        d3 reader = new d3(randomAccess, password.equals("") ? null : password.getBytes());
        int objectCount = reader.H();
        // Walks every object by index. Null entries, objects for which B() is false, and those
        // whose A6 entry isn't b3 are left unchanged.
        for (int index = 0; index < objectCount; index++) {
            l2 object = reader.w(index);
            if (object == null || !object.B()) {
                continue;
            }
            l0 imageStream = (l0) object;
            if (!g2.b3.equals(imageStream.L(g2.A6))) {
                continue;
            }
            o image;
            try {
                byte[] rawBytes = d3.E(imageStream);
                image = new o(imageStream, rawBytes, null);
            } catch (c.d.b.t0.e_2 ex) {
                ex.printStackTrace();
                image = null;
            } catch (OutOfMemoryError ex) {
                continue;
            }
            if (image == null) {
                continue;
            }
            byte[] imageBytes = image.b;
            if (imageBytes == null) {
                continue;
            }
            Bitmap bitmap;
            ByteArrayOutputStream outputStream;
            // Any image whose l.e name doesn't end in "jp2" goes through BitmapFactory. A payload
            // it can't decode gives null and is skipped.
            if (!image.l.e.endsWith("jp2")) {
                bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                if (bitmap == null) {
                    continue;
                }
                outputStream = new ByteArrayOutputStream();
                // Every converted image becomes a JPEG at quality 60, whatever its source format
                // was.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
            } else {
                JP2Decoder decoder = new JP2Decoder(imageBytes);
                decoder.e = 2;
                String fileName = decoder.b;
                int[] pixels;
                if (fileName != null) {
                    pixels = JP2Decoder.decodeJP2File(fileName, decoder.d, 2);
                } else {
                    if (decoder.a == null) {
                        InputStream input = decoder.c;
                        if (input != null) {
                            byte[] readBytes;
                            try {
                                // available() only sizes the initial buffer. Reading continues in
                                // 16 KB chunks until read returns -1.
                                int available = input.available();
                                ByteArrayOutputStream buffer = new ByteArrayOutputStream(available);
                                byte[] chunk = new byte[16384];
                                while (true) {
                                    int read = input.read(chunk);
                                    if (read < 0) {
                                        break;
                                    }
                                    buffer.write(chunk, 0, read);
                                }
                                readBytes = buffer.toByteArray();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                // A read failure leaves decoder.a null, which the check below logs
                                // and turns into no pixels.
                                readBytes = null;
                            }
                            decoder.a = readBytes;
                        }
                    }
                    byte[] encoded = decoder.a;
                    if (encoded == null) {
                        Log.e("JP2Decoder", "Data is null, nothing to decode");
                        pixels = null;
                    } else {
                        pixels = JP2Decoder.decodeJP2ByteArray(encoded, decoder.d, decoder.e);
                    }
                }
                // the decoder returns width, height and alpha flag ahead of the pixels
                if (pixels != null && pixels.length >= 3) {
                    int imageWidth = pixels[0];
                    int imageHeight = pixels[1];
                    int alphaFlag = pixels[2];
                    bitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
                    if (!decoder.f) {
                        bitmap.setPremultiplied(false);
                    }
                    // Pixels start at offset 3, after the header, with a stride equal to the
                    // width. A 2×2 image arrives as 7 ints, with its 4 pixels at indices 3–6.
                    bitmap.setPixels(pixels, 3, imageWidth, 0, 0, imageWidth, imageHeight);
                    bitmap.setHasAlpha(alphaFlag != 0);
                } else {
                    bitmap = null;
                }
                if (bitmap == null) {
                    continue;
                }
                outputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
            }
            byte[] compressed = outputStream.toByteArray();
            // U1 is removed first and set again below, so the dictionary ends up with exactly the
            // entries written here.
            imageStream.i_3.remove(g2.U1);
            imageStream.x = -1L;
            // The stream's bytes become the JPEG and its length is set to match. Width and height
            // come from the re-encoded bitmap, so they describe the new bytes.
            imageStream.e = compressed;
            imageStream.Y(compressed.length);
            imageStream.T(g2.q7, g2.g8);
            imageStream.T(g2.A6, g2.b3);
            imageStream.T(g2.U1, g2.T0);
            imageStream.T(g2.V7, new i2(bitmap.getWidth()));
            imageStream.T(g2.L2, new i2(bitmap.getHeight()));
            imageStream.T(g2.R, new i2(8));
            imageStream.T(g2.A0, g2.g1);
        }
        reader.Y();
        FileOutputStream outputStream = (FileOutputStream) activity.getContentResolver().openOutputStream(uri);
        m3 stamper = new m3(reader, outputStream, '5');
        n3 stamperImp = stamper.a;
        stamperImp.B = 9;
        if (!stamperImp.K0) {
            stamperImp.A = true;
            b_2 version = stamperImp.v;
            if ('5' > version.c_4) {
                version.b('5');
            }
        }
        n3 stamperImp2 = stamper.a;
        stamperImp2.C0 = true;
        stamperImp2.A0 = true;
        stamperImp2.B0 = true;
        stamper.b();
        reader.f();
    }

    /**
     * Builds a FileEntry for uri, inserts it into tblfiles and appends it to both displayFiles and
     * files.
     */
    public static void addFileEntry(MainActivity activity, Uri uri) {
        b.n.a.a_2 document = b.n.a.a_2.c(activity, uri);
        Calendar calendar = Calendar.getInstance();
        b.n.a.b_2 singleDocument = (b.n.a.b_2) document;
        long lastModified = i.D0(singleDocument.a_5, singleDocument.b);
        // A value of 0 keeps the current time as the modify date.
        if (lastModified != 0L) {
            calendar.setTime(new Date(lastModified));
        }
        // This value is kept when the descriptor can't be opened.
        String size = "0 Kb";
        try {
            long sizeKb = activity.getContentResolver().openFileDescriptor(document.e(), "r").getStatSize() / 1024L;
            // Uses integer division. For example, 1,536,000 bytes is 1500 Kb, which becomes "1
            // Mb"; anything under 1024 bytes gives "0 Kb".
            size = sizeKb >= 1024L ? sizeKb / 1024L + " Mb" : sizeKb + " Kb";
        } catch (FileNotFoundException | NullPointerException e) {}
        FileEntry entry = new FileEntry(calendar, document.d(), singleDocument.b.toString(), size);
        // 0 marks the entry as not selected. 1 is the value the remove and merge buttons look for.
        entry.orderInList = 0;
        try {
            // If the thumbnail fails, the error is logged and the entry is still stored without a
            // thumbnail.
            entry.thumbnail = activity.renderPageThumbnail(uri);
        } catch (SecurityException e) {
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
        values.put("modifydate", database.dateFormat.format(entry.modifyDate.getTime()));
        writableDatabase.insert("tblfiles", null, values);
        writableDatabase.close();
        activity.displayFiles.add(entry);
        activity.files.add(entry);
    }

    public void startCompressedSave() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/pdf")
                .putExtra(Intent.EXTRA_TITLE, "compressed.pdf");
        REQUEST_OPEN = 42;
        launchSomeActivity.a(intent,null);
    }

    public void startNUpSave() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/pdf")
                .putExtra(Intent.EXTRA_TITLE, "n-upcopy.pdf");
        REQUEST_OPEN = 44;
        launchSomeActivity.a(intent,null);
    }

    /**
     * Maps a four-number rect array to bitmap pixels and keeps the original numbers in pdfRect.
     * Note that bitmapHeight comes before bitmapWidth in the parameter list. Example: for a
     * 612×792 page and a 70×100 bitmap, llx 61.2 maps to left 7, and lly 79.2 maps to 100 − 10 =
     * 90.
     */
    public final AnnotationBounds toAnnotationBounds(t0 rectArray, float pageWidth, float pageHeight, float bitmapHeight, float bitmapWidth) {
        AnnotationBounds bounds = new AnnotationBounds();
        float llx = (float) rectArray.O(0).h;
        float lly = (float) rectArray.O(1).h;
        float urx = (float) rectArray.O(2).h;
        float ury = (float) rectArray.O(3).h;
        // PDF coordinates start at the bottom left, bitmap coordinates at the top left
        bounds.rect = new RectF(bitmapWidth * llx / pageWidth, bitmapHeight - bitmapHeight * lly / pageHeight,
                bitmapWidth * urx / pageWidth, bitmapHeight - bitmapHeight * ury / pageHeight);
        // pdfRect keeps the page-unit values; the drawing code scales from these rather than from
        // rect.
        bounds.pdfRect = new i0(llx, lly, urx, ury);
        return bounds;
    }

    /**
     * Renders page 1 of uri into a 70×100 JPEG and draws its annotations on top. The seven shared
     * annotation lists are cleared and refilled, so after a call they hold only this file's
     * first-page annotations.
     */
    public final byte[] renderPageThumbnail(Uri uri) throws IOException {
        try {
            MarkupType underline = MarkupType.UNDERLINE;
            MarkupType strikeout = MarkupType.STRIKETRHOUGH;
            MarkupType highlight = MarkupType.HIGHLIGHT;
            ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r");
            PdfRenderer.Page page = new PdfRenderer(descriptor).openPage(0);
            Bitmap bitmap = Bitmap.createBitmap(70, 100, Bitmap.Config.ARGB_8888);
            // -1 is opaque white, so transparent parts of the page come out white.
            new Canvas(bitmap).drawColor(-1);
            float bitmapWidth = bitmap.getWidth();
            float bitmapHeight = bitmap.getHeight();
            strLists.clear();
            rectLists.clear();
            highlightLists.clear();
            txtLists.clear();
            strAnnotations.clear();
            freeTextAnnotations.clear();
            shapeAnnotations.clear();
            FileChannel channel = ((FileInputStream) getContentResolver().openInputStream(uri)).getChannel();
            l source = channel.size() <= 67108864L ? new d_2(channel) : new c.d.b.u0.j(channel);
            c.d.b.u0.e_2 source1 = new c.d.b.u0.e_2(source);
            b4 randomAccess = new b4(source1);
            d3 reader = new d3(randomAccess, null);
            // Only the first page is read. Every collected item gets pageIndex 0, which the
            // drawing loops below filter on.
            for (int pageNumber = 1; pageNumber <= 1; pageNumber++) {
                float pageWidth = reader.u(pageNumber).v();
                float pageHeight = reader.u(pageNumber).h();
                t0 annots = reader.r(pageNumber).H(g2.w);
                if (annots != null) {
                    for (int annotIndex = 0; annotIndex < annots.size(); annotIndex++) {
                        j1 annotDict = annots.L(annotIndex);
                        g2 subtype = annotDict.L(g2.A6);
                        if (g2.g3.equals(subtype) || g2.j6.equals(subtype) || g2.U2.equals(subtype) || g2.s6.equals(subtype)
                                || g2.x7.equals(subtype) || g2.t2.equals(subtype) || g2.k6.equals(subtype)) {
                            if (g2.g3.equals(subtype)) {
                                // ink annotation
                                t0 inkList = annotDict.H(g2.h3);
                                j1 borderStyle = annotDict.J(g2.Z);
                                i2 borderWidth;
                                float strokeWidth;
                                if (borderStyle != null && (borderWidth = borderStyle.M(g2.Q7)) != null) {
                                    strokeWidth = (float) borderWidth.h;
                                } else {
                                    strokeWidth = 5.0F;
                                }
                                t0 colorArray = annotDict.H(g2.b0);
                                c.d.b.e_2 color = new c.d.b.e_2((float) colorArray.O(0).h, (float) colorArray.O(1).h, (float) colorArray.O(2).h);
                                for (int pathIndex = 0; pathIndex < inkList.size(); pathIndex++) {
                                    InkAnnotation ink = new InkAnnotation();
                                    ink.strokeWidth = strokeWidth;
                                    ink.color = color.a;
                                    t0 coordinates = inkList.K(pathIndex);
                                    InkPoint point = new InkPoint();
                                    // Coordinates arrive as x, y pairs, and a point is added only
                                    // when its y arrives. A trailing lone x is dropped: [10, 20,
                                    // 30] yields one point.
                                    for (int coordIndex = 0; coordIndex < coordinates.size(); coordIndex++) {
                                        if (coordIndex % 2 == 0) {
                                            point = new InkPoint();
                                            point.position.x = (float) coordinates.O(coordIndex).h / pageWidth * bitmapWidth;
                                        } else {
                                            // y is flipped because PDF y grows upward while bitmap
                                            // y grows downward.
                                            point.position.y = bitmapHeight - (float) coordinates.O(coordIndex).h / pageHeight * bitmapHeight;
                                            ink.points.add(point);
                                        }
                                    }
                                    ink.pageIndex = pageNumber - 1;
                                    AnnotationBounds bounds = toAnnotationBounds(annotDict.H(g2.B5), pageWidth, pageHeight, bitmapHeight, bitmapWidth);
                                    ink.pdfRect = bounds.pdfRect;
                                    ink.rect = bounds.rect;
                                    strLists.add(ink);
                                }
                            } else {
                                Object item;
                                List list;
                                if (g2.j6.equals(subtype)) {
                                    // square annotation
                                    AnnotationBounds bounds = toAnnotationBounds(annotDict.H(g2.B5), pageWidth, pageHeight, bitmapHeight, bitmapWidth);
                                    HighlightAnnotation square = new HighlightAnnotation();
                                    item = square;
                                    square.rect = bounds.rect;
                                    square.pdfRect = bounds.pdfRect;
                                    j1 borderStyle = annotDict.J(g2.Z);
                                    i2 borderWidth;
                                    float strokeWidth;
                                    if (borderStyle != null && (borderWidth = borderStyle.M(g2.Q7)) != null) {
                                        strokeWidth = (float) borderWidth.h;
                                    } else {
                                        strokeWidth = 5.0F;
                                    }
                                    t0 colorArray = annotDict.H(g2.b0);
                                    c.d.b.e_2 color = new c.d.b.e_2((float) colorArray.O(0).h, (float) colorArray.O(1).h,
                                            (float) colorArray.O(2).h);
                                    square.pageIndex = pageNumber - 1;
                                    square.color = color.a;
                                    square.strokeWidth = strokeWidth;
                                    list = rectLists;
                                } else {
                                    if (g2.U2.equals(subtype) || g2.s6.equals(subtype) || g2.x7.equals(subtype)) {
                                        // highlight, strikeout and underline annotations
                                        AnnotationBounds bounds = toAnnotationBounds(annotDict.H(g2.B5), pageWidth, pageHeight, bitmapHeight, bitmapWidth);
                                        DrawingState markup = new DrawingState();
                                        markup.rect = bounds.rect;
                                        markup.pdfRect = bounds.pdfRect;
                                        double[] quadPoints = annotDict.H(g2.u5).J();
                                        ArrayList<double[]> quads = new ArrayList<>();
                                        if (quadPoints.length != 0) {
                                            int consumed = 0;
                                            int end = 0;
                                            int start = 0;
                                            while (consumed < quadPoints.length) {
                                                // Splits QuadPoints into groups of 8. For 16
                                                // numbers, the first pass gives end = min(8, 16) + 0
                                                // = 8 and the second gives end = min(8, 16 − 8) + 8
                                                // = 16.
                                                end = Math.min(8, quadPoints.length - end) + start;
                                                double[] quad = Arrays.copyOfRange(quadPoints, start, end);
                                                quads.add(quad);
                                                consumed += quad.length;
                                                start = end;
                                            }
                                        }
                                        for (double[] quad : quads) {
                                            t0 quadRect = new t0();
                                            quadRect.h.add(0, new i2(quad[0]));
                                            quadRect.h.add(1, new i2(quad[1]));
                                            quadRect.h.add(2, new i2(quad[2]));
                                            // Uses indices 0, 1, 2 and 5 of the quad (x1, y1, x2
                                            // and y3) as the rectangle corners.
                                            quadRect.h.add(3, new i2(quad[5]));
                                            AnnotationBounds quadBounds = toAnnotationBounds(quadRect, pageWidth, pageHeight, bitmapHeight, bitmapWidth);
                                            QuadBounds quadItem = new QuadBounds();
                                            quadItem.rect = quadBounds.rect;
                                            quadItem.pdfRect = quadBounds.pdfRect;
                                            markup.quads.add(quadItem);
                                        }
                                        t0 colorArray = annotDict.H(g2.b0);
                                        c.d.b.e_2 color = new c.d.b.e_2((float) colorArray.O(0).h, (float) colorArray.O(1).h,
                                                (float) colorArray.O(2).h);
                                        markup.pageIndex = pageNumber - 1;
                                        markup.color = color.a;
                                        if (g2.U2.equals(subtype)) {
                                            markup.markupType = highlight.value;
                                        } else if (g2.s6.equals(subtype)) {
                                            markup.markupType = strikeout.value;
                                        } else if (g2.x7.equals(subtype)) {
                                            markup.markupType = underline.value;
                                        }
                                        highlightLists.add(markup);
                                        // Markup items are added here directly, so the shared
                                        // list.add(item) below is skipped.
                                        continue;
                                    }
                                    if (!g2.t2.equals(subtype)) {
                                        if (g2.k6.equals(subtype)) {
                                            // stamp annotation
                                            AnnotationBounds bounds = toAnnotationBounds(annotDict.H(g2.B5), pageWidth, pageHeight, bitmapHeight, bitmapWidth);
                                            j1 appearance = annotDict.J(g2.y);
                                            if (appearance != null) {
                                                j1 normalAppearance = appearance.N(g2.g4);
                                                j1 resources = normalAppearance.J(g2.H5);
                                                StampContentCollector collector = new StampContentCollector();
                                                new c.d.b.w0.v4.n(collector).g(wt2.C(normalAppearance), resources);
                                                AppearanceImage appearanceImage = collector.image;
                                                AnnotationBounds target;
                                                List targetList;
                                                if (appearanceImage != null && appearanceImage.bitmap != null) {
                                                    ImageState imageState = new ImageState();
                                                    target = imageState;
                                                    target.rect = bounds.rect;
                                                    target.pdfRect = bounds.pdfRect;
                                                    AppearanceImage stampImage = collector.image;
                                                    Bitmap mask = stampImage.mask;
                                                    Bitmap maskedBitmap;
                                                    if (mask != null) {
                                                        maskedBitmap = t.p(stampImage.bitmap, mask);
                                                    } else {
                                                        maskedBitmap = null;
                                                    }
                                                    if (maskedBitmap != null) {
                                                        imageState.image.bitmap = maskedBitmap;
                                                        imageState.masked = true;
                                                    } else {
                                                        imageState.image.bitmap = collector.image.bitmap;
                                                    }
                                                    imageState.pageIndex = pageNumber - 1;
                                                    targetList = strAnnotations;
                                                } else {
                                                    // A stamp whose appearance yields neither an image
                                                    // nor text is parsed as vector paths and added to
                                                    // shapeAnnotations.
                                                    if (collector.text.equals("")) {
                                                        AppearancePathParser parser = new AppearancePathParser(this, pageNumber - 1, bounds, pageWidth, pageHeight, bitmapWidth, bitmapHeight);
                                                        parser.parse(((l0) normalAppearance).J(g2.H5));
                                                        shapeAnnotations.addAll(parser.paths);
                                                        continue;
                                                    }
                                                    String stampText = collector.text;
                                                    FreeTextItem stampItem = new FreeTextItem(stampText);
                                                    target = stampItem;
                                                    target.rect = bounds.rect;
                                                    target.pdfRect = bounds.pdfRect;
                                                    stampItem.pageIndex = pageNumber - 1;
                                                    stampItem.textColor = collector.fillColor.a;
                                                    String lowerText = collector.text.toLowerCase();
                                                    String background;
                                                    // The first matching keyword decides, so text
                                                    // containing both "not" and "approved" gets the
                                                    // first colour. Text matching no keyword leaves
                                                    // backgroundColor at its default.
                                                    if (lowerText.contains("sign") || lowerText.contains("not") || lowerText.contains("expired")
                                                            || lowerText.contains("void")) {
                                                        background = "#FFAB91";
                                                        stampItem.backgroundColor = Color.parseColor(background);
                                                    } else if (lowerText.contains("witness")) {
                                                        background = "#FFFF8D";
                                                        stampItem.backgroundColor = Color.parseColor(background);
                                                    } else if (lowerText.contains("approved") || lowerText.contains("final")
                                                            || lowerText.contains("complete")) {
                                                        background = "#81C784";
                                                        stampItem.backgroundColor = Color.parseColor(background);
                                                    }
                                                    targetList = freeTextAnnotations;
                                                }
                                                targetList.add(target);
                                            }
                                        }
                                        // Other subtypes, and stamps without an appearance
                                        // dictionary, add nothing.
                                        continue;
                                    }
                                    // free text annotation
                                    AnnotationBounds bounds = toAnnotationBounds(annotDict.H(g2.B5), pageWidth, pageHeight, bitmapHeight, bitmapWidth);
                                    FreeTextItem freeText = new FreeTextItem("");
                                    item = freeText;
                                    freeText.rect = bounds.rect;
                                    freeText.pdfRect = bounds.pdfRect;
                                    freeText.pageIndex = pageNumber - 1;
                                    j1 normalAppearance = annotDict.J(g2.y).N(g2.g4);
                                    j1 resources = normalAppearance.J(g2.H5);
                                    j1 fonts = resources.J(g2.h2);
                                    if (fonts != null) {
                                        // When the resources list several fonts, the last one read
                                        // wins.
                                        for (g2 fontKey : fonts.R()) {
                                            j1 font = fonts.J(fontKey);
                                            if (font != null) {
                                                String baseFont = font.L(g2.M).toString();
                                                // "/Helvetica" splits into "" and "Helvetica", so
                                                // the name after the slash is kept.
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
                                    FreeTextContentCollector collector = new FreeTextContentCollector();
                                    new c.d.b.w0.v4.n(collector).g(wt2.C(normalAppearance), resources);
                                    freeText.text = collector.text;
                                    freeText.textColor = collector.fillColor.a;
                                    list = txtLists;
                                }
                                list.add(item);
                            }
                        }
                    }
                }
            }
            // The page is rendered only after the annotations are parsed, and the drawing below
            // paints them over the page content. Mode 1 is RENDER_MODE_FOR_DISPLAY.
            page.render(bitmap, null, null, 1);
            page.close();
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
            // Drawing order below is squares, ink, shapes, markups, free text, stamps, then
            // images. Later layers paint over earlier ones.
            for (HighlightAnnotation square : rectLists) {
                if (square.pageIndex == 0) {
                    paint.setColor(square.color);
                    // Stroke widths are halved to suit the small thumbnail.
                    paint.setStrokeWidth(square.strokeWidth / 2.0F);
                    i0 rect = square.pdfRect;
                    float left = rect.e * canvasWidth / pdfPageWidth;
                    float top = canvasHeight - rect.h * canvasHeight / pdfPageHeight;
                    float right = rect.g * canvasWidth / pdfPageWidth;
                    float bottom = canvasHeight - rect.f * canvasHeight / pdfPageHeight;
                    canvas.drawRect(new RectF(left, top, right, bottom), paint);
                }
            }
            canvas.restore();
            Path inkPath = new Path();
            canvas.save();
            for (InkAnnotation ink : strLists) {
                if (ink.pageIndex == 0) {
                    paint.setColor(ink.color);
                    paint.setStrokeWidth(ink.strokeWidth / 2.0F);
                    List<InkPoint> points = ink.points;
                    inkPath.moveTo(points.get(0).position.x, points.get(0).position.y);
                    for (int pointIndex = 1; pointIndex < points.size(); pointIndex++) {
                        inkPath.lineTo(points.get(pointIndex).position.x, points.get(pointIndex).position.y);
                    }
                    canvas.drawPath(inkPath, paint);
                    inkPath.reset();
                }
            }
            canvas.restore();
            Path shapePath = new Path();
            for (InkAnnotation shape : shapeAnnotations) {
                if (shape.pageIndex == 0) {
                    canvas.save();
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(shape.color);
                    paint.setStrokeWidth(shape.strokeWidth * 2.0F);
                    List<InkPoint> points = shape.points;
                    shapePath.moveTo(points.get(0).position.x, points.get(0).position.y);
                    for (int pointIndex = 1; pointIndex < points.size(); pointIndex++) {
                        shapePath.lineTo(points.get(pointIndex).position.x, points.get(pointIndex).position.y);
                    }
                    Matrix matrix = new Matrix();
                    i0 rect = shape.pdfRect;
                    float left = rect.e * canvasWidth / pdfPageWidth;
                    float top = canvasHeight - rect.h * canvasHeight / pdfPageHeight;
                    float right = rect.g * canvasWidth / pdfPageWidth;
                    float bottom = canvasHeight - rect.f * canvasHeight / pdfPageHeight;
                    RectF shapeBounds = new RectF(left, top, right, bottom);
                    matrix.mapRect(shapeBounds);
                    // Each shape is shrunk to a fifth of its size around the top-centre of its
                    // bounds.
                    matrix.postScale(0.2F, 0.2F, shapeBounds.centerX(), shapeBounds.top);
                    shapePath.transform(matrix);
                    canvas.drawPath(shapePath, paint);
                    shapePath.reset();
                    canvas.restore();
                }
            }
            canvas.save();
            for (DrawingState markup : highlightLists) {
                if (markup.pageIndex == 0) {
                    int type = markup.markupType;
                    if (type == highlight.value) {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(markup.color);
                        // An alpha of 100 out of 255 keeps the page content under a highlight
                        // visible.
                        paint.setAlpha(100);
                        for (QuadBounds quad : markup.quads) {
                            i0 rect = quad.pdfRect;
                            canvas.drawRect(rect.e * canvasWidth / pdfPageWidth, canvasHeight - rect.h * canvasHeight / pdfPageHeight, rect.g * canvasWidth / pdfPageWidth,
                                    canvasHeight - rect.f * canvasHeight / pdfPageHeight, paint);
                        }
                    } else if (type == strikeout.value) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(2.0F);
                        paint.setColor(markup.color);
                        for (QuadBounds quad : markup.quads) {
                            i0 rect = quad.pdfRect;
                            float startX = rect.e * canvasWidth / pdfPageWidth;
                            // The strikeout line runs through the vertical middle of the quad: the
                            // top edge minus half its height.
                            float startY = canvasHeight - (rect.h - rect.h() / 2.0F) * canvasHeight / pdfPageHeight;
                            i0 endRect = quad.pdfRect;
                            canvas.drawLine(startX, startY, endRect.g * canvasWidth / pdfPageWidth, canvasHeight - (endRect.f - endRect.h() / 2.0F) * canvasHeight / pdfPageHeight, paint);
                        }
                    } else if (type == underline.value) {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(2.0F);
                        paint.setColor(markup.color);
                        for (QuadBounds quad : markup.quads) {
                            i0 rect = quad.pdfRect;
                            float startX = rect.e * canvasWidth / pdfPageWidth;
                            // The underline sits 2 PDF units below the quad's lower edge.
                            float lineY = canvasHeight - (rect.f + 2.0F) * canvasHeight / pdfPageHeight;
                            canvas.drawLine(startX, lineY, rect.g * canvasWidth / pdfPageWidth, lineY, paint);
                        }
                    }
                }
            }
            canvas.save();
            for (FreeTextItem freeText : txtLists) {
                if (freeText.pageIndex == 0) {
                    paint.setTextSize(10.0F);
                    paint.setStyle(Paint.Style.FILL);
                    if (freeText.customFont) {
                        if (freeText.fontName == null) {
                            // A custom font with no name falls back to the "calibri.ttf" asset.
                            freeText.fontName = "calibri.ttf";
                        }
                        paint.setTypeface(Typeface.createFromAsset(getAssets(), freeText.fontName));
                    }
                    paint.setColor(freeText.textColor);
                    String[] lines = freeText.text.split("\n");
                    for (int line = 0; line < lines.length; line++) {
                        i0 rect = freeText.pdfRect;
                        // Each further line is offset by 20 page units from the top edge before
                        // scaling.
                        float lineTop = rect.h + line * 20;
                        canvas.drawText(lines[line], rect.e * canvasWidth / pdfPageWidth, canvasHeight - lineTop * canvasHeight / pdfPageHeight, paint);
                    }
                }
            }
            canvas.save();
            for (FreeTextItem stamp : freeTextAnnotations) {
                if (stamp.pageIndex == 0) {
                    paint.setStyle(Paint.Style.FILL);
                    Paint gradientPaint = new Paint();
                    i0 rect = stamp.pdfRect;
                    float left = rect.e * canvasWidth / pdfPageWidth;
                    float top = canvasHeight - rect.h * canvasHeight / pdfPageHeight;
                    float right = rect.g * canvasWidth / pdfPageWidth;
                    float bottom = canvasHeight - rect.f * canvasHeight / pdfPageHeight;
                    int background = stamp.backgroundColor;
                    Shader.TileMode mode = Shader.TileMode.CLAMP;
                    // The gradient runs from white at the top-left corner to the stamp's
                    // background colour at the bottom-right.
                    gradientPaint.setShader(new LinearGradient(left, top, right, bottom, -1, background, mode));
                    canvas.drawRoundRect(new RectF(left, top, right, bottom), 5.0F, 5.0F, gradientPaint);
                    paint.setColor(stamp.textColor);
                    // Style 3 is Typeface.BOLD_ITALIC.
                    paint.setTypeface(Typeface.create(Typeface.DEFAULT, 3));
                    paint.setTextSize(7.0F);
                    // The text starts 10 page units right of the left edge and 10 pixels below the
                    // top.
                    canvas.drawText(stamp.text, (rect.e + 10.0F) * canvasWidth / pdfPageWidth, top + 10.0F, paint);
                }
            }
            canvas.restore();
            canvas.save();
            for (ImageState imageState : strAnnotations) {
                if (imageState.pageIndex == 0 && imageState.image.bitmap != null) {
                    // The target size in pixels is taken from the PDF rect. createScaledBitmap
                    // below stretches the image to it without filtering.
                    int width = (int) (imageState.pdfRect.v() * canvasWidth / pdfPageWidth);
                    int height = (int) (imageState.pdfRect.h() * canvasHeight / pdfPageHeight);
                    Paint imagePaint;
                    if (imageState.masked) {
                        imagePaint = new Paint();
                        PorterDuff.Mode mode = PorterDuff.Mode.DST_OUT;
                        // With DST_OUT the thumbnail is cleared where the stamp image is opaque,
                        // instead of the image being painted.
                        imagePaint.setXfermode(new PorterDuffXfermode(mode));
                    } else {
                        imagePaint = null;
                    }
                    Bitmap scaled = Bitmap.createScaledBitmap(imageState.image.bitmap, width, height, false);
                    i0 rect = imageState.pdfRect;
                    canvas.drawBitmap(scaled, rect.e * canvasWidth / pdfPageWidth, canvasHeight - rect.h * canvasHeight / pdfPageHeight, imagePaint);
                }
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            return stream.toByteArray();
        } catch (Throwable thrown) {
            // Checked exceptions pass through unchanged even though only IOException is declared.
            throw rethrow(thrown);
        }
    }


    public void showMoreMenu(View v) {
        b.b.n.c_2 wrapper = new b.b.n.c_2(this, R.style.mypopstyle);
        v0 popup = new v0(wrapper,v);
        popup.a().inflate(R.menu.pop_more, popup.b_4);
        popup.e = this::onMoreMenuItemClick;
        popup.b();
    }

    public boolean onMoreMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.rateapp:
                new FeedbackHelper(MainActivity.this).showRateDialog();
                break;
            case R.id.moreapp:
                {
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
                REQUEST_OPEN = 91;
                launchSomeActivity.a(intent,null);
            }
            else {
                checkStoragePermission();
            }
        }
    }
    /**
     * Stores mUri and then routes by action. COPY asks for a target right away without opening the
     * file. All other actions first test whether the file opens without a password.
     */
    public void handleOpenedpdf(Uri mUri,int action) {
        PdfAction encrypt = PdfAction.ENCRYPT;
        this.mUri = mUri;
        View layout;
        Toast toast;
        if (mUri != null) {
            if (action == PdfAction.COPY.value) {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/pdf")
                        .putExtra(Intent.EXTRA_TITLE, "copy.pdf");
                REQUEST_OPEN = 41;
                launchSomeActivity.a(intent,null);
                return;
            }
            // -1: opened, 300: password required, 400: unreadable
            int status;
            try {
                final FileInputStream inputStream = (FileInputStream) getContentResolver().openInputStream(mUri);
                // This value is set only once the stream has opened. If opening without a password
                // throws a_2, the status stays 300.
                status = 300;
                try {
                    FileChannel channel = inputStream.getChannel();
                    l source = channel.size() <= 67108864L ? new d_2(channel) : new c.d.b.u0.j(channel);
                    c.d.b.u0.e_2 source1 = new c.d.b.u0.e_2(source);
                    b4 randomAccess = new b4(source1);
                    d3 reader = new d3(randomAccess, null);
                    reader.a0("1");
                    reader.f();
                    status = -1;
                }
                catch (c.d.b.t0.a_2 e) {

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
                if (action == encrypt.value) {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("application/pdf")
                            .putExtra(Intent.EXTRA_TITLE, "encrypted.pdf");
                    REQUEST_OPEN = 43;
                    launchSomeActivity.a(intent,null);
                    return;
                }
                if (action == PdfAction.ARRPAGES.value) {
                    openPageOrganizer(this.mUri);
                }
                // Actions that match none of the above end here without feedback.
                return;
            }
            // ENCRYPT on a file that needs a password gets no dialog and falls through to the
            // processing-error toast.
            if (status == 300 && action != encrypt.value) {
                g.a_2 builder = new g.a_2(this);
                builder.a.f = getString(R.string.passinfo);
                EditText editText = new EditText(this);
                // Input type 1 is TYPE_CLASS_TEXT.
                editText.setInputType(1);
                AlertController.b_2 params = builder.a;
                params.s = editText;
                params.r = 0;
                params.t = false;
                // The action is passed on to PasswordDialogListener together with the text field.
                builder.c(getString(R.string.ok), new PasswordDialogListener(this, editText, action));
                builder.b(getString(R.string.cancel), new PasswordCancelListener(this));
                builder.e();
                return;
            }
            if (action != encrypt.value) {
                String str = getString(R.string.openerr);
                layout = getLayoutInflater().inflate(R.layout.toast_layout,null);
                TextView tv = layout.findViewById(R.id.txtsms);
                tv.setText(str);
                tv.setTextColor(Color.WHITE);

                layout.setPadding(5,5,5,1);
                toast=new Toast(MainActivity.this);
            } else {
                String str = getString(R.string.processerr);
                layout = getLayoutInflater().inflate(R.layout.toast_layout,null);
                TextView tv = layout.findViewById(R.id.txtsms);
                tv.setText(str);
                tv.setTextColor(Color.WHITE);

                layout.setPadding(5,5,5,1);
                toast=new Toast(MainActivity.this);
            }
        } else {
            String str = getString(R.string.processerr);
            layout = getLayoutInflater().inflate(R.layout.toast_layout,null);
            TextView tv = layout.findViewById(R.id.txtsms);
            tv.setText(str);
            tv.setTextColor(Color.WHITE);
            layout.setPadding(5,5,5,1);
            toast=new Toast(MainActivity.this);
        }
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }
    public final void pickPdfFiles() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("application/pdf");
        REQUEST_OPEN = 2;
        launchSomeActivity.a(intent, null);
    }

    public void pickFolder(){
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        try {
            REQUEST_OPEN = 0; //open folder picker
            launchSomeActivity.a(intent, null);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    public final void extractPages(){

        g.a_2 builder = new g.a_2(this);
        String str = getString(R.string.pageinput);
        builder.a.f = str;

        final EditText editText = new EditText(this);
        // Only digits, commas and hyphens can be typed, matching the format shown in the hint.
        editText.setKeyListener(DigitsKeyListener.getInstance("0123456789,-"));
        editText.setHint("e.g 1,2,5-9,15-20");
        AlertController.b_2 params = builder.a;
        params.s = editText;
        params.r = 0;
        params.t = false;
        builder.c(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The range text is kept in pageInput before the save dialog opens.
                pageInput = editText.getText().toString();
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/pdf")
                        .putExtra(Intent.EXTRA_TITLE, "extractpages.pdf");
                REQUEST_OPEN = 45;
                launchSomeActivity.a(intent,null); //save as
            }
        });
        builder.b(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.e();

    }

    /**
     * Copies pages start through start + end − 1 of reader into "file_<start>.pdf" inside df, so
     * end acts as a page count. Example: start 3 and end 2 copy pages 3 and 4. The loop also stops
     * once pages exceeds reader.p().
     */
    public final void writePageRange(int start, int end, d3 reader, b.n.a.a_2 df) {
        try {
            c.d.b.j document = new c.d.b.j(f0.b, 36.0F, 36.0F, 36.0F, 36.0F);
            Uri uri = df.b("application/pdf","file_" + start + ".pdf").e();
            FileOutputStream write_stream = (FileOutputStream) getContentResolver().openOutputStream(uri);
            k3 writer = new k3(document, write_stream);

            document.c();
            for (int pages = start; pages < start + end && reader.p() >= pages; pages++) {
                writer.d0(writer.p0(reader,pages));
            }
            document.close();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final void openPageOrganizer(Uri mUri) {
        Intent intent = new Intent(this, PageOrganizerActivity.class);
        intent.setAction("actionselect");
        intent.putExtra("filepath", mUri.toString());

        REQUEST_OPEN = 90;
        launchSomeActivity.a(intent,null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_page_organizer);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        Intent intent = getIntent();
        // VIEW and SEND intents are both forwarded to PdfViewActivity as SEND, with the data in
        // EXTRA_STREAM and read access granted.
        if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            Intent intent1 = new Intent(this, PdfViewActivity.class);
            intent1.setType(getContentResolver().getType(intent.getData()));
            intent1.putExtra(Intent.EXTRA_STREAM, intent.getData());
            intent1.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent1.setAction(Intent.ACTION_SEND);
            REQUEST_OPEN = 90;
            launchSomeActivity.a(intent1,null);
        }
        if (intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SEND)) {
            Intent intent1 = new Intent(this, PdfViewActivity.class);
            intent1.setType(getContentResolver().getType(intent.getData()));
            intent1.putExtra(Intent.EXTRA_STREAM, intent.getData());
            intent1.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent1.setAction(Intent.ACTION_SEND);
            REQUEST_OPEN = 90;
            launchSomeActivity.a(intent1,null);
        }

        dbHelper = new FileDatabase(this);
        progressDialog = new ProgressDialog(this);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1);

        ImageButton sort = findViewById(R.id.sort);
        SearchView txtSearch = findViewById(R.id.search);

        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new PdfFileAdapter(this, displayFiles, this,gridLayoutManager);
        MainItemMoveCallback mainItemMoveCallback = new MainItemMoveCallback(adapter);
        itemTouchHelper = new n(mainItemMoveCallback);
        itemTouchHelper.i(recyclerView);
        recyclerView.setAdapter(adapter);
        ImageButton setting = findViewById(R.id.setting);

        txtSearch.setOnQueryTextListener(new SearchView.l() {

            @Override
            public boolean a(String newText) {
                displayFiles.clear();
                for (FileEntry d : files) {
                    // Matching is a case-insensitive substring test. Entries without a name never
                    // match, and an empty query matches every named entry.
                    if (d.fileName != null && d.fileName.toLowerCase().contains(newText.toLowerCase())) {
                        displayFiles.add(d);
                    }
                }
                adapter.a.b();
                return false;
            }

            @Override
            public boolean b(String query) {
                return false;
            }
        });

        sort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b.b.n.c_2 wrapper = new b.b.n.c_2(MainActivity.this, R.style.mypopstyle);
                v0 popup = new v0(wrapper,v);
                popup.a().inflate(R.menu.popmenu_sort, popup.b_4);
                popup.e = new SortMenuListener(MainActivity.this);
                popup.b();

            }

        });

        setting.setOnClickListener(this::showMoreMenu);

        fabMain = findViewById(R.id.fab);
        fabMerge = findViewById(R.id.fab1);
        fabScan = findViewById(R.id.fab2);
        fabAddImage = findViewById(R.id.fab3);
        fabDownload = findViewById(R.id.fab4);

        fabClose = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_close);
        fabOpen = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_open);
        fabClockwise = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_rotate_clock);
        fabAnticlockwise = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_rotate_anticlock);

        textPdf = findViewById(R.id.textview_pdf);
        textImage = findViewById(R.id.textview_image);
        textTxt = findViewById(R.id.textview_txt);
        textDownload = findViewById(R.id.textview_download);

        fabMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isFabOpen) {
                    textPdf.setVisibility(View.GONE);
                    textImage.setVisibility(View.GONE);
                    textTxt.setVisibility(View.GONE);
                    textDownload.setVisibility(View.GONE);
                    fabDownload.setVisibility(View.GONE);
                    fabAddImage.setVisibility(View.GONE);
                    fabMerge.setVisibility(View.GONE);
                    fabScan.setVisibility(View.GONE);
                    fabScan.startAnimation(fabClose);
                    fabMerge.startAnimation(fabClose);
                    fabAddImage.startAnimation(fabClose);
                    fabMain.startAnimation(fabAnticlockwise);
                    fabScan.setClickable(false);
                    fabMerge.setClickable(false);
                    isFabOpen = false;
                } else {

                    textPdf.setVisibility(View.VISIBLE);
                    textImage.setVisibility(View.VISIBLE);
                    textTxt.setVisibility(View.VISIBLE);
                    fabScan.setVisibility(View.VISIBLE);
                    textDownload.setVisibility(View.VISIBLE);
                    fabDownload.setVisibility(View.VISIBLE);
                    fabMerge.setVisibility(View.VISIBLE);
                    fabAddImage.setVisibility(View.VISIBLE);
                    fabScan.startAnimation(fabOpen);
                    fabMerge.startAnimation(fabOpen);
                    fabAddImage.startAnimation(fabOpen);
                    fabMain.startAnimation(fabClockwise);
                    fabScan.setClickable(true);
                    fabMerge.setClickable(true);
                    isFabOpen = true;
                }
            }
        });
        fabScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFabOpen) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    intent.setType("image/*");
                    intent.setAction( Intent.ACTION_GET_CONTENT );
                    REQUEST_OPEN = 10;
                    launchSomeActivity.a(intent,null);
                }
            }
        });
        // 4 is passed on to ScanActivity as "selectContent".
        fabAddImage.setOnClickListener(new ScanClickListener(4));
        fabMerge.setOnClickListener(new View.OnClickListener() {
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

                if(storageGranted) {
                    final Dialog dialog=new Dialog(MainActivity.this);
                    dialog.setContentView(R.layout.dialog_url_input);
                    dialog.setCancelable(false);
                    Button cancel=dialog.findViewById(R.id.btcancel);
                    cancel.setOnClickListener(v1 -> dismissDialog(dialog, v1));
                    Button get=dialog.findViewById(R.id.btok);
                    get.setOnClickListener(v12 -> onUrlConfirmed(dialog, v12) );

                    dialog.show();
                }
                else
                    checkStoragePermission();
            }
        });

        // Documents load only when write permission is already held and, on API 23 and up, read
        // permission too. Otherwise the grant result sets storageGranted without starting the
        // load.
        if (checkStoragePermission()) {
            boolean bothPerm=true;
            if (Build.VERSION.SDK_INT >= 23) {
                if (checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE")!= PackageManager.PERMISSION_GRANTED) {
                    b.k.d.a_2.m(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 123);
                    bothPerm=false;
                }
            }
            if(bothPerm) {
                storageGranted = true;

                ExecutorService executor = Executors.newFixedThreadPool(1);
                executor.execute(new LoadDocumentsTask(this));
                // shutdown lets the submitted task finish and then ends the pool.
                executor.shutdown();
            }

        }
        try{
            adView = (AdView) findViewById(R.id.adView);
            try{
                ExecutorService executor = Executors.newFixedThreadPool(1);
                executor.execute(new AdLoadTask(this));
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
            adView.a();
        }
        try{
            // The external cache directory itself is removed along with its contents.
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
        if(saveOnStop){
            try{
                // Each entry's display position becomes its stored order. While a search filter is
                // active, only the filtered entries are written, numbered from 0.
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
     * Deletes a file or a whole directory tree, children first. It returns false at the first
     * failure and leaves the rest in place; null or a path that doesn't exist also gives false.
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
        downloadFile(editText.getText().toString());
    }

    public static void dismissDialog(Dialog dialog,View view) {
        dialog.dismiss();
    }

    public final void downloadFile(String link){

        File rootFolder= new File(getExternalFilesDir(null)+ "/mydownloads");

        if (!rootFolder.exists()) {
            // Only the mydownloads folder itself is created here.
            rootFolder.mkdir();
        }
        // Each download is named after the current time in milliseconds.
        String fileName = System.currentTimeMillis() + ".pdf";
        File dest_file = new File(rootFolder.getAbsolutePath() + "/" + fileName);

        ExecutorService executor = Executors.newFixedThreadPool(1);
        progressDialog.setTitle(getString(R.string.downprogress));
        progressDialog.show();
        executor.execute(new DownloadTask(this,link,dest_file));
    }

    /**
     * Returns true only when write access is already granted, or always below API 23. Otherwise it
     * requests access and returns false, and the answer arrives in onRequestPermissionsResult with
     * code 1234.
     */
    public boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE")
                    == PackageManager.PERMISSION_GRANTED) {
                return true;

            } else {
                b.k.d.a_2.m(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1234);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * Returns JPEG bytes at quality 95, or null when t.K gives no bitmap.
     */
    public final byte[] loadThumbnailBytes(Uri uri){
        Bitmap bitmap = t.K(MainActivity.this,uri,1600,2066);
        byte[] bitmapData=null;

        if(bitmap!=null){
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, baos);
            bitmapData = baos.toByteArray();

        }
        return bitmapData;
    }

    public void setRemoveButtonVisible(boolean visible){
        Button remove=findViewById(R.id.btremove);
        remove.setVisibility(visible? View.VISIBLE:View.GONE);
        remove.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        for (FileEntry item : files) {
                            // orderInList 1 marks a selected entry.
                            if (item.orderInList == 1) {
                                displayFiles.remove(item);
                                SQLiteOpenHelper helper = dbHelper;
                                try {
                                    // Deletes by file name, so every row with that name is
                                    // removed.
                                    helper.getWritableDatabase().delete("tblfiles", "filename=?", new String[]{item.fileName});
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // selectedIndex drops by one for each removed entry.
                                adapter.selectedIndex--;
                            }
                        }
                        files.clear();
                        // files is rebuilt from displayFiles, so it ends up holding only the
                        // entries that were displayed.
                        files.addAll(displayFiles);
                        adapter.a.b();
                        remove.setVisibility(View.GONE);
                        Button merge=findViewById(R.id.btmerge);
                        merge.setVisibility(View.GONE);
                    }
                }
        );
    }

    public void setMergeButtonVisible(boolean visible){
        Button merge=findViewById(R.id.btmerge);
        merge.setVisibility(visible? View.VISIBLE:View.GONE);
        merge.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        for (FileEntry d : displayFiles) {
                            if(d.orderInList == 1) {
                                // Selected URIs are appended to pdfUris without clearing it first.
                                // With fewer than two selected, they stay there for the next
                                // click.
                                pdfUris.add(Uri.parse(d.filePath));
                            }
                        }
                        // A merge needs at least two PDFs.
                        if(pdfUris.size()>1){
                            createPdfDocument(MainActivity.this);
                        }
                    }
                }
        );
    }

    @Override
    public void bindHolder(RecyclerView.b0 holder) {
        if (holder!=null)
            itemTouchHelper.t(holder);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case 1234: {

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    storageGranted=true;
                    // Granting write access through this request opens the PDF picker straight
                    // away.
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


        // Only request codes other than 1234 and 123 reach super.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!preferences.getBoolean("alreadyshow",false)&& launchCount>4) {
            // The flag is saved before the dialog appears, so the dialog is shown at most once.
            preferences.edit().putBoolean("alreadyshow",true).apply();
            new FeedbackHelper(MainActivity.this).showRateDialog();
        }
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
