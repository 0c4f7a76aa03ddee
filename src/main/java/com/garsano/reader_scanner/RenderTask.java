package com.garsano.reader_scanner;

import app.pdf.PageTextLoader;
import app.pdf.ReverseNameComparator;

import c.c.b.b.h.a.wt2;
import c.d.b.w0.d3;
import c.d.b.w0.g2;
import c.d.b.w0.j1;
import c.d.b.w0.l2;
import c.d.b.w0.v4.a_2;
import c.d.b.w0.v4.n;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Collects one page's text chunks and matches the query against them off the UI thread.
 */
public class RenderTask implements Runnable {


    public final PdfViewActivity owner;

    public final int pageIndex;

    public final String query;

    public RenderTask(PdfViewActivity owner, int pageIndex, String query) {
        this.owner = owner;
        this.pageIndex = pageIndex;
        this.query = query;
    }

    @Override
    public void run() {
        PageTextLoader pageTextLoader = new PageTextLoader(owner.pageTextSource, owner, owner.pageTextTarget);
        d3 document = owner.pdfDocument;
        int pageNumber = pageIndex;
        String searchText = query;
        try {
            PageTextLoader.PageTextData data = pageTextLoader.new PageTextData();
            data.active = true;
            data.pageWidth = document.u(pageNumber).v();
            data.pageHeight = document.u(pageNumber).h();
            data.pageNumber = pageNumber;
            Map<String, a_2> appearanceStreamCache = new HashMap<>();
            j1 annots = document.r(pageNumber).J(g2.H5);
            n annotationReader = new n(data);
            for (Map.Entry<String, a_2> entry : appearanceStreamCache.entrySet()) {
                annotationReader.h(entry.getKey(), entry.getValue());
            }
            l2 s= document.r(pageNumber).G(g2.G0);

            // When the page has no such entry, an empty array is parsed instead of passing null.
            byte[] str = s == null ? new byte[0] : wt2.C(s);
            annotationReader.g(str, annots);
            // Chunks are sorted with ReverseNameComparator, so findMatches receives them in that
            // order.
            Collections.sort(data.textChunks, new ReverseNameComparator());
            ((PdfViewActivity) pageTextLoader.activity).findMatches(data.textChunks, searchText);
        } catch (Exception e) {
            // On any error findMatches is skipped, but the UI update below still runs.
            e.printStackTrace();
        }
        // Always posted, so the search either continues to the next page or ends on the UI thread.
        owner.runOnUiThread(new RenderUiUpdate(this));
    }
}
