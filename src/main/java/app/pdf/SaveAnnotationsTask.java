/*
 * Saves the viewer's pending annotations into its PDF. It reads the document from fileUri with
 * iText and stamps new text markups, ink strokes, shapes and free-text boxes into a temp file in
 * the external cache. It then removes page annotations whose rectangles match entries of
 * undoStack, and copies the temp file over the original. Each kind of item carries a flag that is
 * flipped once it is written, so a later save skips items already written. Any exception in either
 * phase ends in the saverr toast. On success, dirty is cleared, the clear and color buttons are
 * hidden, a saved toast is shown and the temp file is deleted.
 */
package app.pdf;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.util.StringHelpers;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.io.RandomAccessSource;
import com.itextpdf.text.io.RandomAccessSourceFactory;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfAppearance;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfBorderDictionary;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;
import com.itextpdf.text.pdf.TextField;

import com.garsano.reader_scanner.PdfViewActivity;
import com.garsano.reader_scanner.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class SaveAnnotationsTask implements Runnable{
    public final PdfViewActivity activity;
    public SaveAnnotationsTask(PdfViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Output goes first to a fixed tempf.pdf in the external cache directory, so the original
        // uri is overwritten only after the whole stamp has finished.
        File file = new File(StringHelpers.appendTwo(new StringBuilder().append(activity.getExternalCacheDir()),File.separator,"tempf.pdf"));
        boolean error = false;
        // The cast is needed for getChannel; a provider stream of another type, or a null stream,
        // throws here and is turned into the error toast by the catch.
        try (FileInputStream in = (FileInputStream) activity.getContentResolver().openInputStream(activity.fileUri);
             FileOutputStream tempOut = new FileOutputStream(file)) {
            FileChannel channel = in.getChannel();
            // Inputs up to 64 MiB (67,108,864 bytes) use a channel source, and larger ones a paged
            // channel source.
            RandomAccessSource pdfSource = new RandomAccessSourceFactory().createBestSource(channel);
            RandomAccessFileOrArray randomAccess = new RandomAccessFileOrArray(pdfSource);
            // An empty password opens the document with null; otherwise the password's bytes in
            // the platform default charset are passed as the password.
            PdfReader reader = new PdfReader(randomAccess, activity.password.equals("")? null: activity.password.getBytes());
            // The stamper copies the read document to tempOut and adds the new annotations, with
            // the output completed when it is closed.
            PdfStamper writer = new PdfStamper(reader, tempOut);
            //draw text markup annotations
            if (activity.markupsLayer.size() > 0) {
                for (DrawingState state : activity.markupsLayer) {
                    // Only states whose saved flag is false are written. The flag is set
                    // afterwards, so a later save skips them.
                    if (!state.saved) {
                        ArrayList<float[]> quads = new ArrayList<>();
                        for (AnnotationBounds bounds : state.items) {
                            Rectangle rect = bounds.pdfRect;
                            // Eight numbers per rectangle, with corners in the order (left,bottom),
                            // (right,bottom), (left,top), (right,top). For 10, 20, 110, 32 this gives
                            // 10,20,110,20,10,32,110,32.
                            quads.add(new float[]{rect.getLeft(),rect.getBottom(),rect.getRight(),rect.getBottom(),rect.getLeft(),rect.getTop(),rect.getRight(),rect.getTop()});
                        }
                        // The annotation's Rect is the state's overall pdfRect, while the quads
                        // carry each separate box.
                        PdfAnnotation markupAnnot = new PdfAnnotation(writer.getWriter(), state.pdfRect);
                        // Only 0 and 1 pick their own subtype. Any other markupType takes the last
                        // branch.
                        if (state.markupType == MarkupType.HIGHLIGHT.value) {
                            markupAnnot.put(PdfName.SUBTYPE, PdfName.HIGHLIGHT);
                        } else if (state.markupType == MarkupType.STRIKETRHOUGH.value) {
                            markupAnnot.put(PdfName.SUBTYPE, PdfName.STRIKEOUT);
                        } else {
                            markupAnnot.put(PdfName.SUBTYPE, PdfName.UNDERLINE);
                        }
                        // QuadPoints is one flat array of all quads in the order built above, so
                        // two boxes give 16 numbers.
                        PdfArray array = new PdfArray();
                        for (float[] quad : quads) {
                            for (int i = 0; i < quad.length; i++) {
                                PdfNumber number;
                                array.add(number = new PdfNumber((double) quad[i]));
                            }
                        }
                        markupAnnot.put(PdfName.QUADPOINTS, array);
                        markupAnnot.setColor(new BaseColor(state.color));
                        // FLAGS_PRINT makes the markup appear when the page is printed, not only
                        // on screen.
                        markupAnnot.setFlags(PdfAnnotation.FLAGS_PRINT);
                        state.saved = true;
                        writer.addAnnotation(markupAnnot, state.page);
                    }
                }
            }
            //draw the freehand drawing if any
            for (InkAnnotation stroke : activity.freeHandStrokes) {
                // A stroke is written only when it is editable and not yet committed. Setting
                // committed afterwards keeps it from being added twice.
                if (stroke.editable && !stroke.committed) {
                    // iText pages are 1-based, so the 0-based stroke.page is shifted by one here,
                    // for the page reference and for addAnnotation.
                    float height = reader.getPageSize(stroke.page + 1).getHeight();
                    float width = reader.getPageSize(stroke.page + 1).getWidth();
                    // Flattened x,y pairs with even slots for x and odd slots for y; a stroke with
                    // no points gives an empty array, and reading points[0] below then throws,
                    // ending in the error toast.
                    float[] points = new float[stroke.points.size() * 2];
                    int i = 0;
                    for (PointScale ps : stroke.points) {
                        // xPercent is a percentage of the page width, so 25 on a page 600 wide gives
                        // 150.
                        float x = (width * ps.xPercent) / 100;
                        float y = StringHelpers.computeOffset(ps.yPercent, height, 100, height);
                        points[i] = x; i++;
                        points[i] = y; i++;
                    }
                    // The four scans find the bounding box, using even indexes for x and odd
                    // indexes for y. For points (150,300) and (200,250) this gives x from 150 to
                    // 200 and y from 250 to 300.
                    float minX = points[0], maxX = points[0];
                    for (int p = 0; p < points.length; p++) {
                        if (p % 2 == 0) {
                            if (minX > points[p]) minX = points[p];
                        }
                    }
                    for (int p = 0; p < points.length; p++) {
                        if (p % 2 == 0) {
                            if (maxX < points[p]) maxX = points[p];
                        }
                    }
                    float minY = points[1], maxY = points[1];
                    for (int p = 0; p < points.length; p++) {
                        if (p % 2 != 0) {
                            if (minY > points[p]) minY = points[p];
                        }
                    }
                    for (int p = 0; p < points.length; p++) {
                        if (p % 2 != 0) {
                            if (maxY < points[p]) maxY = points[p];
                        }
                    }
                    // the box reaches 10 points below the lowest point
                    Rectangle rect = new Rectangle(minX, minY - 10.0F, maxX, maxY);
                    // The ink list holds a single path made of all the stroke's points, and the
                    // annotation text is empty.
                    PdfAnnotation annotation = PdfAnnotation.createInk(writer.getWriter(), rect, "", new float[][]{points});
                    // P links the annotation to the page object it belongs to.
                    annotation.put(PdfName.P, writer.getWriter().getPageReference(stroke.page + 1));
                    annotation.setColor(new BaseColor(stroke.color));
                    annotation.setFlags(PdfAnnotation.FLAGS_PRINT);
                    // The border width written is half of strokeWidth, so a stroke width of 4 is
                    // stored as 2.
                    annotation.put(PdfName.BS, new PdfBorderDictionary(stroke.strokeWidth / 2f, PdfBorderDictionary.STYLE_SOLID,null));
                    writer.addAnnotation(annotation, stroke.page + 1);
                    stroke.committed = true;
                }
            }
            //draw shapes
            for (PendingShape shape : activity.shapeAnnots) {
                if (!shape.saved) {
                    // Page size is looked up for each shape and passed with the stamper to
                    // writeShapeAnnot; saved is set only if that call returns without throwing.
                    float height = reader.getPageSize(shape.page + 1).getHeight();
                    float width = reader.getPageSize(shape.page + 1).getWidth();
                    activity.writeShapeAnnot(shape, height, width, writer);
                    shape.saved = true;
                }
            }
            //draw free texts
            if (activity.freeTexts.size() > 0) {
                // Only new items are written, and isNew is cleared afterwards.
                for (FreeTextItem freeText : activity.freeTexts) {
                    if (freeText.isNew) {
                        float height = reader.getPageSize(freeText.page + 1).getHeight();
                        float width = reader.getPageSize(freeText.page + 1).getWidth();
                        // The font is read from the assets path named by fontName, with Identity-H
                        // encoding, once per item.
                        BaseFont font = BaseFont.createFont("assets/" + freeText.fontName, "Identity-H", true);
                        ArrayList<BaseFont> substitutionFonts = new ArrayList<>();
                        substitutionFonts.add(font);
                        // bounds is scaled from pageBaseWidth/pageBaseHeight to the page
                        // size, and y is flipped to count from the bottom. The box grows 10 to the
                        // left and 10 downward. With width 600 and pageBaseWidth 1000, left 500
                        // gives 290. With height 800 and pageBaseHeight 1000, bottom 400 gives 470
                        // and top 300 gives 560.
                        float left = ((freeText.bounds.left * width) / activity.pageBaseWidth) + (-10);
                        float bottom = (height + (-10)) - ((freeText.bounds.bottom * height) / activity.pageBaseHeight);
                        float right = (freeText.bounds.right * width) / activity.pageBaseWidth;
                        float top = height - ((freeText.bounds.top * height) / activity.pageBaseHeight);
                        Rectangle rect = new Rectangle(left, bottom, right, top);
                        // The TextField only renders an appearance stream; no form field is added,
                        // and the free-text annotation below takes that appearance.
                        TextField textField = new TextField(writer.getWriter(), rect, null);
                        textField.setText(freeText.text);
                        textField.setFontSize(14);
                        // The extension font and the substitution fonts give TextField fallbacks,
                        // so characters the base font lacks can come from the asset font loaded
                        // above.
                        textField.setExtensionFont(BaseFont.createFont("Helvetica", "Cp1252", false));
                        textField.setTextColor(new BaseColor(freeText.color));
                        // MULTILINE lets the text wrap onto several lines inside rect.
                        textField.setOptions(TextField.MULTILINE);
                        textField.setExtraMargin(2, 2);
                        textField.setAlignment(4);
                        textField.setSubstitutionFonts(substitutionFonts);
                        PdfAppearance appearance = textField.getAppearance();
                        // createFreeText gets an empty content byte, and the rendered field
                        // appearance is set as the normal (N) appearance, which is what viewers
                        // draw.
                        PdfAnnotation freeTextAnnotation = PdfAnnotation.createFreeText(writer.getWriter(), rect, null, new PdfContentByte(null));
                        freeTextAnnotation.setAppearance(PdfName.N, appearance);
                        writer.addAnnotation(freeTextAnnotation, freeText.page + 1);
                        freeText.isNew = false;
                    }
                }
            }
            //remove annotations whose rectangle matches a marker's rectangle
            int annotsPage = -1;
            PdfArray annots = null;
            for (MarkerItem marker : activity.undoStack) {
                if (annotsPage != marker.pageIndex) {
                    annots = reader.getPageN(marker.pageIndex + 1).getAsArray(PdfName.ANNOTS);
                    annotsPage = marker.pageIndex;
                }
                if (annots == null) continue;
                for (int x = 0; x < annots.size(); x++) {
                    PdfDictionary annot = annots.getAsDict(x);
                    if (annot != null) {
                        PdfArray annotRect = annot.getAsArray(PdfName.RECT);
                        if (annotRect != null) {
                            float left = (float) annotRect.getAsNumber(0).doubleValue();
                            float bottom = (float) annotRect.getAsNumber(1).doubleValue();
                            // A match needs the first two rectangle numbers to equal the pdfRect's
                            // left and bottom exactly as floats.
                            if (left == marker.pdfRect.getLeft() && bottom == marker.pdfRect.getBottom()) {
                                // Stepping x back after a removal makes the next entry, which now
                                // sits at x, get checked; more than one annotation can be removed
                                // for a single marker.
                                annots.remove(x--);
                            }
                        }
                    }
                }

            }
            // Removals are made on the reader's page dictionaries before the stamper closes, so
            // the written output reflects them; the stamper is closed first to finish tempOut.
            writer.close();
            reader.close();
        } catch (Exception ex) {
            error = true;
        }
        if (!error) {
            // Copies the finished temp file over the original uri in 4096-byte chunks, truncating it
            // first so no bytes of a longer original remain, and closes it before reporting success.
            try (FileInputStream tempIn = new FileInputStream(file);
                 FileOutputStream out = (FileOutputStream) activity.getContentResolver().openOutputStream(activity.fileUri, "wt")) {
                // A null output stream returns at once, with no toast, and leaves the temp file in
                // place.
                if (out == null) return;
                byte[] buffer = new byte[4096];
                int len;
                while ((len = tempIn.read(buffer, 0, buffer.length)) != -1) {
                    out.write(buffer, 0, len);
                }
                out.close();
                // dirty is cleared on this worker thread before the UI work is posted.
                activity.dirty = false;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.clearButton != null) activity.clearButton.setVisibility(View.GONE);
                        if (activity.colorButton != null) activity.colorButton.setVisibility(View.GONE);
                        String message = activity.getString(R.string.savdrawing);
                        View layout = activity.getLayoutInflater().inflate(R.layout.toast_layout, null);
                        TextView label = (TextView) layout.findViewById(R.id.txtsms);
                        label.setText(message);
                        label.setTextColor(Color.WHITE);
                        layout.setPadding(5, 5, 5, 1);
                        Toast toast = new Toast(activity);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.setView(layout);
                        toast.show();
                        // The temp file is deleted only on success, after the saved toast is
                        // shown.
                        file.delete();
                    }
                });
            } catch (Exception ex) {
                error = true;
            }

        }
        // Both failure paths end here with the saverr toast, and the temp file is not deleted on
        // this path.
        if (error) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String message = activity.getString(R.string.saverr);
                    View layout = activity.getLayoutInflater().inflate(R.layout.toast_layout, null);
                    TextView label = (TextView) layout.findViewById(R.id.txtsms);
                    label.setText(message);
                    label.setTextColor(Color.WHITE);
                    layout.setPadding(5, 5, 5, 1);
                    Toast toast = new Toast(activity);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(layout);
                    toast.show();
                }
            });
        }
    }
}
