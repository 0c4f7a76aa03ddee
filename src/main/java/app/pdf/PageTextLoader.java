/*
 * load fills a PageTextData listener with the page size and number, lets iText's content parser
 * call its renderText over the page, sorts the collected chunks and hands them to the activity.
 * The listener copies its page fields into every chunk, so they must be set before processContent
 * runs.
 */
package app.pdf;

import android.app.Activity;
import android.net.Uri;

import com.garsano.reader_scanner.PdfViewActivity;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.io.RandomAccessSourceFactory;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.LineSegment;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.itextpdf.text.pdf.parser.Vector;

import java.io.FileInputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the text of one page as boxes, one per glyph, and hands them to the activity's
 * loadTextBoxes. With no open document the file is opened here from fileUri and password.
 */
public class PageTextLoader {
    public final Uri fileUri;
    public final Activity activity;
    public final String password;

    public PageTextLoader(Uri fileUri, PdfViewActivity activity, String password) {
        this.fileUri = fileUri;
        this.activity = activity;
        this.password = password;
    }

    /**
     * pageNumber counts from 1.
     */
    public void load(PdfReader reader, int pageNumber) throws Exception {
        // A null reader means no document is open yet; a null or empty password opens the file
        // with no password bytes.
        if (reader == null) {
            // The cast expects the resolver to return a FileInputStream, whose channel gives iText
            // random access to the file; any other stream type throws out of load.
            FileChannel channel = ((FileInputStream) activity.getContentResolver().openInputStream(fileUri)).getChannel();
            RandomAccessFileOrArray randomAccess = new RandomAccessFileOrArray(new RandomAccessSourceFactory().createBestSource(channel));
            reader = new PdfReader(randomAccess, password == null || password.equals("") ? null : password.getBytes());
        }
        PageTextData data = new PageTextData();
        data.active = true;
        // The page size is in PDF units and is copied into each chunk.
        data.pageWidth = reader.getPageSize(pageNumber).getWidth();
        data.pageHeight = reader.getPageSize(pageNumber).getHeight();
        data.pageNumber = pageNumber;
        new PdfReaderContentParser(reader).processContent(pageNumber, data);
        // All chunks share one page index, so the comparator orders them by box bottom, highest
        // first, which puts the top of the page first.
        Collections.sort(data.textChunks, new ReadingOrderComparator());
        ((PdfViewActivity) activity).loadTextBoxes(data.textChunks);
    }

    /**
     * Collects a TextChunk for every glyph shown: its box runs from the descent
     * line's start to the ascent line's end, in PDF units.
     */
    public class PageTextData implements RenderListener {
        public boolean active = false;
        public float pageWidth;
        public float pageHeight;
        public int pageNumber;
        public List<TextChunk> textChunks = new ArrayList<>();

        @Override
        public void beginTextBlock() {
        }

        @Override
        public void renderText(TextRenderInfo info) {
            // Each text run is split into one info per glyph, so a run of five characters adds
            // five chunks.
            for (TextRenderInfo glyph : info.getCharacterRenderInfos()) {
                LineSegment descent = glyph.getDescentLine();
                LineSegment ascent = glyph.getAscentLine();
                TextChunk chunk = new TextChunk();
                chunk.text = glyph.getText();
                // The lower-left corner is the x and y of the descent line's start, the
                // upper-right the x and y of the ascent line's end; a glyph from (10, 98) to (16,
                // 110) gives that box.
                chunk.rect = new Rectangle(descent.getStartPoint().get(Vector.I1), descent.getStartPoint().get(Vector.I2),
                        ascent.getEndPoint().get(Vector.I1), ascent.getEndPoint().get(Vector.I2));
                chunk.pageIndex = pageNumber;
                chunk.pageWidth = pageWidth;
                chunk.pageHeight = pageHeight;
                textChunks.add(chunk);
            }
        }

        @Override
        public void endTextBlock() {
        }

        @Override
        public void renderImage(ImageRenderInfo info) {
        }
    }
}
