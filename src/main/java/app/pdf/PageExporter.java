package app.pdf;

import android.content.Context;
import android.net.Uri;

import c.d.b.f0;
import c.d.b.i0;
import c.d.b.j;
import c.d.b.u0.d_2;
import c.d.b.u0.e_2;
import c.d.b.u0.l;
import c.d.b.w0.b4;
import c.d.b.w0.d3;
import c.d.b.w0.k3;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;

public class PageExporter {
    public Context context;
    public PageExporter(Context context) {
        this.context = context;
    }

    /**
     * Copies the listed pages of inputUri into a new document at outputUri. The input is opened
     * with the password unless the password is empty.
     */
    public void exportPages(String pages, String password, Uri outputUri, Uri inputUri) throws IOException {

        // pages is a comma-separated list of page numbers and ranges like "3-7"; page 0 counts as 1
        ArrayList<Integer> selectedPages = new ArrayList<>();
        // Example: "5,2-3,0" adds 5, 2, 3 and 1, because 0 becomes 1, and sorting gives 1, 2, 3,
        // 5. Overlapping entries add a page twice, and it is then copied twice.
        String[] segments = pages.split(",");
        int st;
        int en;
        for (String segment : segments) {
            if (! segment.contains("-")) {
                // parseInt throws NumberFormatException on blank or padded segments such as " 4".
                st = Integer.parseInt(segment);
                st = st == 0 ? 1: st;
                selectedPages.add(st);
            } else {
                String[] rng = segment.split("-");
                st = Integer.parseInt(rng[0]);
                en = Integer.parseInt(rng[1]);
                st = st == 0 ? 1 : st;
                en = en == 0 ? 1 : en;
                // A reversed range such as "7-3" is swapped by XOR to 3-7.
                if (en < st) {
                    st = st ^ en;
                    en = st ^ en;
                    st = st ^ en;
                }
                for (int j=st; j <= en; j++) {
                    selectedPages.add(j);
                }
            }
        }

        // The output follows page order, not the order the pages were typed.
        Collections.sort(selectedPages);
        i0 rect = f0.b;
        j d = new j(rect, 0, 0, 0, 0);

        FileInputStream fis = (FileInputStream) context.getContentResolver().openInputStream(inputUri);
        l source;
        FileChannel channel = fis.getChannel();
        // 64 MiB threshold: files up to this size use d_2, and larger ones use c.d.b.u0.j.
        int MAX_SIZE = 67108864;

        if (channel.size() <= MAX_SIZE)
            source = new d_2(channel);
        else
            source = new c.d.b.u0.j(channel);

        e_2 ms = new e_2(source);

        b4 document = new b4(ms);
        d3 src = new d3(document, password.equals("") ? null : password.getBytes());
        int pagecount = src.p();

        k3 tool = new k3(d, context.getContentResolver().openOutputStream(outputUri));
        d.c();

        for (int pnum : selectedPages) {
            // Page numbers beyond the document's page count are skipped without error.
            if (pnum <= pagecount) {
                tool.d0(tool.p0(src, pnum));
            }
        }

        d.close();
    }
}
