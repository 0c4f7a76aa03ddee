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

/**
 * Confirm handler that writes an N-up copy of the selected PDF to outputUri on a background
 * thread.
 */
public class ExportClickListener implements DialogInterface.OnClickListener {
    public final Uri outputUri;
    public final PickResultHandler owner;
    public final NumberPicker pageCountPicker;

    public void onClick(DialogInterface dialog, int which) {
        owner.activity.progressDialog.show();

        // A single worker thread. shutdown() lets it exit once this one task is done.
        ExecutorService executor = Executors.newFixedThreadPool(1);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                int perPage = 2;

                // Picker value 1 gives 2 pages per sheet, 2 gives 4, and 3 gives 16. Any other
                // value keeps 2.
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
                final String onlyThis;
                onlyThis = activity.password;
                Runnable runnable;
                try {
                    // The cast assumes the provider returns a FileInputStream. Otherwise the
                    // exception lands in the generic handler and shows the error toast.
                    FileChannel channel = ((FileInputStream) activity.getContentResolver().openInputStream(activity.mUri)).getChannel();
                    // files up to 64 MB are read through a single channel source, larger ones through a paged one
                    RandomAccessSource source2 = new RandomAccessSourceFactory().createBestSource(channel);

                    RandomAccessFileOrArray doer = new RandomAccessFileOrArray(source2);

                    // A non-empty password is passed as bytes; an empty one is passed as null.
                    PdfReader render = new PdfReader(doer, !onlyThis.equals("") ? onlyThis.getBytes() : null);
                    Rectangle firstPage = render.getPageSize(1);

                    // 2 gives 1, 4 gives 2, and 16 gives 4.
                    int places = (int) Math.sqrt(finalPerPage);

                    // an odd number of halvings turns the sheet sideways
                    Rectangle pageSize;
                    if (places % 2 == 0) {
                        pageSize = new Rectangle(0, 0, firstPage.getWidth(), firstPage.getHeight());
                    } else {
                        pageSize = new Rectangle(0, 0, firstPage.getHeight(), firstPage.getWidth());
                    }

                    Rectangle rect = new Rectangle(0, 0, firstPage.getWidth(), firstPage.getHeight());

                    // Each pass halves getHeight() and swaps it into the first slot. With (600, 800): one
                    // pass gives (400, 600), two passes give (300, 400).
                    for (int i = 0; i < places; i++) {
                        rect = new Rectangle(0, 0, rect.getHeight() / 2, rect.getWidth());
                    }
                    // Cells per row: 2 gives 2/2^0 = 2, 4 gives 4/2^1 = 2, and 16 gives 16/2^2 =
                    // 4.
                    int per = finalPerPage / (int) Math.pow(2, (places / 2));

                    Document document = new Document(pageSize, 0, 0, 0, 0);

                    PdfWriter writer = PdfWriter.getInstance(document, activity.getContentResolver().openOutputStream(destination));
                    document.open();


                    PdfContentByte canvas = writer.getDirectContent();

                    int total = render.getNumberOfPages();

                    int now = 0;

                    for (int p = 1; p <= total; p++) {
                        now = (p - 1);

                        // Starts a new output page every finalPerPage input pages, beginning with
                        // the first page.
                        if (now % finalPerPage == 0)
                            document.newPage();

                        Rectangle oldRect = render.getPageSize(p);

                        // Fits the page inside its cell with the aspect ratio kept. The half-slack
                        // terms centre it.
                        float scale = Math.min(rect.getWidth() / oldRect.getWidth(), rect.getHeight() / oldRect.getHeight());
                        float offX, offY;

                        offX = rect.getWidth() * ((now % finalPerPage) % per) + (rect.getWidth() - scale * oldRect.getWidth()) / 2;
                        // The column is index % per and the row is index / per. Rows are measured
                        // down from pageSize.getHeight(), so the first row sits at the top.
                        offY = pageSize.getHeight() - rect.getHeight() * ((now % finalPerPage) / per + 1) + (rect.getHeight() - scale * oldRect.getHeight()) / 2;

                        canvas.addTemplate(writer.getImportedPage(render, p), scale, 0, 0, scale, offX, offY);
                    }

                    document.close();
                    render.close();
                    activity.runOnUiThread(new OpenUriTask(activity, destination));
                } catch (SecurityException e) {
                    activity.runOnUiThread(new ShowFallbackErrorToast(activity));
                } catch (Exception ignored) {
                    runnable = new ShowProcessErrorToastAlt(activity);
                    activity.runOnUiThread(runnable);
                }

                // Runs on every path, after any result or error task has been posted.
                owner.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        owner.activity.progressDialog.dismiss();
                    }
                });
            }
        });
        executor.shutdown();
    }

    public ExportClickListener(PickResultHandler owner, NumberPicker picker, Uri destination) {
        this.owner = owner;
        this.pageCountPicker = picker;
        this.outputUri = destination;
    }
}
