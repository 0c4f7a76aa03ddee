/*
 * Builds an n-up PDF when the dialog button is clicked. It reads the activity's open PDF through
 * iText and writes a new PDF to outputUri, scaling and tiling 2, 4 or 16 source pages onto each
 * sheet as the number picker selects. The work runs on a one-thread executor while the progress
 * dialog shows. The completion task, the error toasts and the dialog dismissal are posted back to
 * the UI thread. The first source page sets the sheet and cell sizes, and every page is fitted and
 * centered in its cell.
 */
package app.pdf;

import android.content.DialogInterface;
import android.net.Uri;
import android.widget.NumberPicker;

import com.itextpdf.text.Document;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.io.RandomAccessSource;
import com.itextpdf.text.io.RandomAccessSourceFactory;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;

import com.garsano.reader_scanner.MainActivity;
import com.garsano.reader_scanner.PickResultHandler;

import java.io.FileInputStream;
import java.nio.channels.FileChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExportClickListener implements DialogInterface.OnClickListener {
    public final Uri outputUri;
    public final PickResultHandler owner;
    public final NumberPicker pageCountPicker;

    public void onClick(DialogInterface dialog, int which) {
        owner.activity.progressDialog.show();

        ExecutorService executor = Executors.newFixedThreadPool(1);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                int perPage = 2;

                // Picker value 1, 2 or 3 selects 2, 4 or 16 pages per sheet, and any other value
                // keeps 2.
                switch (pageCountPicker.getValue()) {
                    case 1:
                        perPage = 2;
                        break;
                    case 2:
                        perPage = 4;
                        break;
                    case 3:
                        perPage = 16;
                        break;
                }

                final MainActivity activity = owner.activity;
                final Uri destination = outputUri;
                final int finalPerPage = perPage;
                final String password;
                password = activity.password;
                Runnable runnable;
                try {
                    // The resolver's stream is cast to FileInputStream to get its channel. Any
                    // other stream type throws, lands in the generic catch and shows the
                    // processing error toast.
                    FileChannel channel = ((FileInputStream) activity.getContentResolver().openInputStream(activity.mUri)).getChannel();
                    // files up to 64 MB are read through a single channel source, larger ones through a paged one
                    RandomAccessSource source = new RandomAccessSourceFactory().createBestSource(channel);

                    RandomAccessFileOrArray randomAccess = new RandomAccessFileOrArray(source);

                    // A non-empty password is passed as bytes; an empty one is passed as null.
                    PdfReader reader = new PdfReader(randomAccess, !password.equals("") ? password.getBytes() : null);
                    // iText numbers pages from 1. The first page's size fixes the sheet and cell
                    // sizes for the whole output.
                    Rectangle firstPage = reader.getPageSize(1);

                    // Truncated square root: 2 gives 1, 4 gives 2 and 16 gives 4. Each halving
                    // splits the cell once.
                    int halvings = (int) Math.sqrt(finalPerPage);

                    // an odd number of halvings turns the sheet sideways
                    Rectangle pageSize;
                    if (halvings % 2 == 0) {
                        pageSize = new Rectangle(0, 0, firstPage.getWidth(), firstPage.getHeight());
                    } else {
                        pageSize = new Rectangle(0, 0, firstPage.getHeight(), firstPage.getWidth());
                    }

                    Rectangle cell = new Rectangle(0, 0, firstPage.getWidth(), firstPage.getHeight());

                    // Each pass halves getHeight() and swaps it into the first slot. With (600, 800): one
                    // pass gives (400, 600), two passes give (300, 400).
                    for (int i = 0; i < halvings; i++) {
                        cell = new Rectangle(0, 0, cell.getHeight() / 2, cell.getWidth());
                    }
                    // Cells per row: 2 / 2^0 = 2, 4 / 2^1 = 2 and 16 / 2^2 = 4. So 2-up puts two
                    // cells side by side on a sideways sheet, while 4-up and 16-up fill square
                    // grids.
                    int perRow = finalPerPage / (int) Math.pow(2, (halvings / 2));

                    Document document = new Document(pageSize, 0, 0, 0, 0);

                    PdfWriter writer = PdfWriter.getInstance(document, activity.getContentResolver().openOutputStream(destination));
                    document.open();


                    PdfContentByte canvas = writer.getDirectContent();

                    int total = reader.getNumberOfPages();

                    int index = 0;

                    // index is the zero-based source page, and index % finalPerPage is its slot on
                    // the current sheet.
                    for (int p = 1; p <= total; p++) {
                        index = (p - 1);

                        // A new sheet opens at every slot 0, so with 4 per sheet, pages 1, 5 and 9
                        // each start a sheet.
                        if (index % finalPerPage == 0)
                            document.newPage();

                        Rectangle pageRect = reader.getPageSize(p);

                        // The smaller ratio fits the whole page in the cell without distortion. A
                        // 600 x 800 page in a 300 x 400 cell gets 0.5.
                        float scale = Math.min(cell.getWidth() / pageRect.getWidth(), cell.getHeight() / pageRect.getHeight());
                        float offX, offY;

                        // Column offset plus half the unused cell width, so a narrower page is
                        // centered. With a 600 x 800 page and 4 per sheet, slot 1 lands at x =
                        // 300.
                        offX = cell.getWidth() * ((index % finalPerPage) % perRow) + (cell.getWidth() - scale * pageRect.getWidth()) / 2;
                        // The column is index % perRow and the row is index / perRow. Rows are measured
                        // down from pageSize.getHeight(), so the first row sits at the top.
                        offY = pageSize.getHeight() - cell.getHeight() * ((index % finalPerPage) / perRow + 1) + (cell.getHeight() - scale * pageRect.getHeight()) / 2;

                        // The imported page is drawn with the matrix (scale, 0, 0, scale, offX,
                        // offY): uniform scaling, then translation, in PDF coordinates whose
                        // origin is at the bottom-left.
                        canvas.addTemplate(writer.getImportedPage(reader, p), scale, 0, 0, scale, offX, offY);
                    }

                    document.close();
                    reader.close();
                    activity.runOnUiThread(new RecordNUpFileTask(activity, destination));
                } catch (SecurityException e) {
                    activity.runOnUiThread(new ShowNUpSecurityErrorToast(activity));
                } catch (Exception ignored) {
                    runnable = new ShowNUpProcessErrorToast(activity);
                    activity.runOnUiThread(runnable);
                }

                // Posted after success and after both caught failures, so in each of those cases
                // the progress dialog shown at the start is dismissed.
                owner.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        owner.activity.progressDialog.dismiss();
                    }
                });
            }
        });
        // Called right after execute(). The queued export still runs to its end, and no further
        // tasks are accepted.
        executor.shutdown();
    }

    public ExportClickListener(PickResultHandler owner, NumberPicker picker, Uri destination) {
        this.owner = owner;
        this.pageCountPicker = picker;
        this.outputUri = destination;
    }
}
