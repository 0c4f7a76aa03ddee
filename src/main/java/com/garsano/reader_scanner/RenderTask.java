/*
 * Searches one PDF page for a query on a background thread, then always posts a RenderUiUpdate to
 * the viewer's UI thread. It runs the page's content stream through iText's content processor into
 * a PageTextData listener, sorts the collected text chunks with ReadingOrderComparator, and passes
 * them to PdfViewActivity.collectSearchHits. RenderUiUpdate then either shows the hits or chains
 * the search to the next page.
 */
package com.garsano.reader_scanner;

import app.pdf.PageTextLoader;
import app.pdf.ReadingOrderComparator;

import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.ContentByteUtils;
import com.itextpdf.text.pdf.parser.ContentOperator;
import com.itextpdf.text.pdf.parser.PdfContentStreamProcessor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RenderTask implements Runnable {


    public final PdfViewActivity owner;

    /**
     * This is a 1-based page number, as iText's PdfReader expects for getPageSize and getPageN.
     */
    public final int pageIndex;

    public final String query;

    public RenderTask(PdfViewActivity owner, int pageIndex, String query) {
        this.owner = owner;
        this.pageIndex = pageIndex;
        this.query = query;
    }

    @Override
    public void run() {
        // The loader is built from the viewer's URI and password, but the page is read from the
        // already-open owner.pdfDocument.
        PageTextLoader pageTextLoader = new PageTextLoader(owner.fileUri, owner, owner.password);
        PdfReader document = owner.pdfDocument;
        try {
            // PageTextData is an inner class, so it is created through this loader instance, and
            // it acts as the render listener that collects text chunks.
            PageTextLoader.PageTextData data = pageTextLoader.new PageTextData();
            data.active = true;
            data.pageWidth = document.getPageSize(pageIndex).getWidth();
            data.pageHeight = document.getPageSize(pageIndex).getHeight();
            data.pageNumber = pageIndex;
            Map<String, ContentOperator> extraOperators = new HashMap<>();
            PdfDictionary resources = document.getPageN(pageIndex).getAsDict(PdfName.RESOURCES);
            PdfContentStreamProcessor processor = new PdfContentStreamProcessor(data);
            for (Map.Entry<String, ContentOperator> entry : extraOperators.entrySet()) {
                processor.registerContentOperator(entry.getKey(), entry.getValue());
            }
            PdfObject contents= document.getPageN(pageIndex).get(PdfName.CONTENTS);

            // A page with no CONTENTS entry is processed as empty bytes, so no chunks are
            // collected.
            byte[] contentBytes = contents == null ? new byte[0] : ContentByteUtils.getContentBytesFromContentObject(contents);
            processor.processContent(contentBytes, resources);
            // Chunks are sorted with ReadingOrderComparator, so collectSearchHits receives them in that
            // order.
            Collections.sort(data.textChunks, new ReadingOrderComparator());
            ((PdfViewActivity) pageTextLoader.activity).collectSearchHits(data.textChunks, query);
        } catch (Exception e) {
            // On any error collectSearchHits is skipped, but the UI update below still runs.
            e.printStackTrace();
        }
        owner.runOnUiThread(new RenderUiUpdate(this));
    }
}
