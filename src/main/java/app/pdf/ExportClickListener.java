package app.pdf;

import android.content.DialogInterface;
import android.net.Uri;
import android.widget.NumberPicker;

import c.d.b.i0;
import c.d.b.u0.d_2;
import c.d.b.u0.e_2;
import c.d.b.u0.j;
import c.d.b.u0.l;
import c.d.b.w0.b1;
import c.d.b.w0.b4;
import c.d.b.w0.d3;
import c.d.b.w0.w3;

import com.garsano.reader_scanner.MainActivity;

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
    public final MainActivity.PickResultHandler owner;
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
                onlyThis = activity.searchText;
                Runnable runnable;
                try {
                    // The cast assumes the provider returns a FileInputStream. Otherwise the
                    // exception lands in the generic handler and shows the error toast.
                    FileChannel channel = ((FileInputStream) activity.getContentResolver().openInputStream(activity.selectedUri)).getChannel();
                    // files up to 64 MB are read through a single channel source, larger ones through a paged one
                    l pdfIO = channel.size() <= 67108864L ? new d_2(channel) : new j(channel);
                    e_2 source2 = new e_2(pdfIO);

                    b4 doer = new b4(source2);

                    // A non-empty searchText is passed as bytes; an empty one is passed as null.
                    d3 render = new d3(doer, !onlyThis.equals("") ? onlyThis.getBytes() : null);
                    i0 firstPage = render.u(1);

                    // 2 gives 1, 4 gives 2, and 16 gives 4.
                    int places = (int) Math.sqrt(finalPerPage);

                    // an odd number of halvings turns the sheet sideways
                    i0 pageSize;
                    if (places % 2 == 0) {
                        pageSize = new i0(0, 0, firstPage.v(), firstPage.h());
                    } else {
                        pageSize = new i0(0, 0, firstPage.h(), firstPage.v());
                    }

                    i0 rect = new i0(0, 0, firstPage.v(), firstPage.h());

                    // Each pass halves h() and swaps it into the first slot. With (600, 800): one
                    // pass gives (400, 600), two passes give (300, 400).
                    for (int i = 0; i < places; i++) {
                        rect = new i0(0, 0, rect.h() / 2, rect.v());
                    }
                    // Cells per row: 2 gives 2/2^0 = 2, 4 gives 4/2^1 = 2, and 16 gives 16/2^2 =
                    // 4.
                    int per = finalPerPage / (int) Math.pow(2, (places / 2));

                    c.d.b.j document = new c.d.b.j(pageSize, 0, 0, 0, 0);

                    w3 writer = w3.Q(document, activity.getContentResolver().openOutputStream(destination));
                    document.c();


                    b1 canvas = writer.M();

                    int total = render.p();

                    int now = 0;

                    for (int p = 1; p <= total; p++) {
                        now = (p - 1);

                        // Starts a new output page every finalPerPage input pages, beginning with
                        // the first page.
                        if (now % finalPerPage == 0)
                            document.d();

                        i0 oldRect = render.u(p);

                        // Fits the page inside its cell with the aspect ratio kept. The half-slack
                        // terms centre it.
                        float scale = Math.min(rect.v() / oldRect.v(), rect.h() / oldRect.h());
                        float offX, offY;

                        offX = rect.v() * ((now % finalPerPage) % per) + (rect.v() - scale * oldRect.v()) / 2;
                        // The column is index % per and the row is index / per. Rows are measured
                        // down from pageSize.h(), so the first row sits at the top.
                        offY = pageSize.h() - rect.h() * ((now % finalPerPage) / per + 1) + (rect.h() - scale * oldRect.h()) / 2;

                        canvas.n(writer.U(render).a(p), scale, 0, 0, scale, offX, offY);
                    }

                    document.close();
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

    public ExportClickListener(MainActivity.PickResultHandler owner, NumberPicker picker, Uri destination) {
        this.owner = owner;
        this.pageCountPicker = picker;
        this.outputUri = destination;
    }
}
