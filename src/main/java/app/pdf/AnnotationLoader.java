/*
 * Reads the annotations of each page of the activity's open PDF and turns ink, square, highlight,
 * strike-out, underline, free-text and stamp annotations into entries in the activity's overlay
 * lists, scaling PDF coordinates into the activity's base page size. run walks the pages in order
 * and each page's Annots array in order, appending to freeHandStrokes, boxAnnots, textMarkups,
 * freeTexts, stampAnnots, inkSigns or callouts. Free-text and stamp appearance streams are run
 * through iText's content stream processor to recover their text, colour, font or image. After the
 * walk ends, or an exception cuts it short, a redraw of pdfView is posted to the UI thread.
 */
package app.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.util.BitmapHelpers;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.parser.ContentByteUtils;
import com.itextpdf.text.pdf.parser.PdfContentStreamProcessor;

import com.garsano.reader_scanner.PdfViewActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AnnotationLoader implements Runnable {

    /**
     * The activity is reached through this holder: its pdfDocument, base page size, annotation
     * lists and pdfView are all read or filled through host.activity.
     */
    public final PdfActivityHolder host;

    @Override
    public void run() {
        // One try covers all pages, so an exception on any annotation stops loading it and
        // everything after it, while items already appended stay in the lists.
        try {

            // i is zero-based while iText numbers pages from 1, hence the i + 1 in each document
            // call; the items themselves store page as i.
            for (int i = 0; i < host.activity.pdfDocument.getNumberOfPages(); i++) {
                // The page size in PDF units is the divisor when scaling points and rectangles
                // into the activity's base page size.
                float pdfWidth = host.activity.pdfDocument.getPageSize(i + 1).getWidth();
                float pdfHeight = host.activity.pdfDocument.getPageSize(i + 1).getHeight();

                PdfDictionary pageDict = host.activity.pdfDocument.getPageN(i + 1);
                // A page with no Annots array adds nothing.
                PdfArray annots = pageDict.getAsArray(PdfName.ANNOTS);
                if (annots != null) {
                    for (int j = 0; j < annots.size(); j++) {
                        PdfDictionary annot = annots.getAsDict(j);
                        PdfName subtype = annot.getAsName(PdfName.SUBTYPE);
                        // Any subtype outside these seven is skipped without producing an item.
                        if (PdfName.INK.equals(subtype) || PdfName.SQUARE.equals(subtype) || PdfName.HIGHLIGHT.equals(subtype) || PdfName.STRIKEOUT.equals(subtype) || PdfName.UNDERLINE.equals(subtype) || PdfName.FREETEXT.equals(subtype) || PdfName.STAMP.equals(subtype)) {

                            if (PdfName.INK.equals(subtype)) {
                                PdfArray inkList = annot.getAsArray(PdfName.INKLIST);
                                PdfDictionary border = annot.getAsDict(PdfName.BS);
                                // The stroke width defaults to 5 when there is no BS dictionary or
                                // it has no W entry; a W of 2 gives 2.
                                float borderWidth = 5;
                                if (border != null) {
                                    PdfNumber width = border.getAsNumber(PdfName.W);
                                    if (width != null) {
                                        borderWidth = (float) width.doubleValue();
                                    }

                                }
                                PdfArray colorArray = annot.getAsArray(PdfName.C);
                                // Only the first three colour entries are read; the a value built
                                // from them is stored as the colour, black when there is none.
                                BaseColor color = colorArray == null ? BaseColor.BLACK : new BaseColor(((float) colorArray.getAsNumber(0).doubleValue()), ((float) colorArray.getAsNumber(1).doubleValue()), ((float) colorArray.getAsNumber(2).doubleValue()));

                                // One InkAnnotation is made per array in InkList, all sharing this
                                // annotation's width, colour and Rect bounds, so an InkList of
                                // three arrays adds three items.
                                for (int strokeIndex = 0; strokeIndex < inkList.size(); strokeIndex++) {
                                    InkAnnotation ink = new InkAnnotation();
                                    ink.strokeWidth = borderWidth;
                                    // getRGB packs the colour as an ARGB int with full alpha, so C
                                    // [1 0 0] gives 0xFFFF0000.
                                    ink.color = color.getRGB();

                                    PdfArray coords = inkList.getAsArray(strokeIndex);
                                    // Placeholder only; the first even index replaces it, so a
                                    // stroke with no coordinates adds no points.
                                    PointScale ps = new PointScale();

                                    for (int k = 0; k < coords.size(); k++) {
                                        // Coordinates alternate x, y: an even index starts a fresh
                                        // point and the next odd index completes and adds it, so a
                                        // trailing x with no y is dropped.
                                        if ((k % 2) == 0) {

                                            ps = new PointScale();
                                            ps.point.x = ((float) coords.getAsNumber(k).doubleValue() / pdfWidth * host.activity.pageBaseWidth);

                                        } else {
                                            // The y value is flipped because PDF's origin is
                                            // bottom-left while the view's is top-left. With
                                            // pdfHeight 800 and pageBaseHeight 1600, y 200 becomes
                                            // 1600 - 400 = 1200; with pdfWidth 600 and
                                            // pageBaseWidth 1200, x 150 becomes 300.
                                            ps.point.y = host.activity.pageBaseHeight - ((float) coords.getAsNumber(k).doubleValue() / pdfHeight * host.activity.pageBaseHeight);
                                            ink.points.add(ps);
                                        }
                                    }
                                    // The stored page is the zero-based index i.
                                    ink.page = i + 1 - 1;

                                    PdfArray annotRect = annot.getAsArray(PdfName.RECT);
                                    // toPageRects converts the annotation's Rect, given this
                                    // page's PDF width and height, into the view bounds and PDF
                                    // rectangle copied below.
                                    PageBounds pageBounds = PdfViewActivity.toPageRects(this.host.activity, annotRect, pdfWidth, pdfHeight);
                                    ink.pdfRect = pageBounds.pdfRect;
                                    ink.bounds = pageBounds.bounds;
                                    host.activity.freeHandStrokes.add(ink);
                                }
                            } else if (PdfName.SQUARE.equals(subtype)) {
                                PdfArray annotRect = annot.getAsArray(PdfName.RECT);
                                PageBounds pageBounds = PdfViewActivity.toPageRects(this.host.activity, annotRect, pdfWidth, pdfHeight);
                                HighlightAnnotation box = new HighlightAnnotation();
                                box.bounds = (pageBounds.bounds);
                                box.pdfRect = (pageBounds.pdfRect);

                                PdfDictionary border = annot.getAsDict(PdfName.BS);
                                // Same default width of 5 as for ink when BS or W is absent.
                                float borderWidth = 5;
                                if (border != null) {
                                    PdfNumber width = border.getAsNumber(PdfName.W);
                                    if (width != null) {
                                        borderWidth = (float) width.doubleValue();
                                    }

                                }
                                PdfArray colorArray = annot.getAsArray(PdfName.C);
                                BaseColor color = colorArray == null ? BaseColor.BLACK : new BaseColor(((float) colorArray.getAsNumber(0).doubleValue()), ((float) colorArray.getAsNumber(1).doubleValue()), ((float) colorArray.getAsNumber(2).doubleValue()));

                                box.page = i + 1 - 1;
                                box.color =  color.getRGB();
                                box.strokeWidth = borderWidth;
                                // Each Square annotation becomes one box drawn from its Rect, with
                                // C as its colour and the BS width as its stroke.
                                host.activity.boxAnnots.add(box);
                            } else if (PdfName.HIGHLIGHT.equals(subtype) || PdfName.STRIKEOUT.equals(subtype) || PdfName.UNDERLINE.equals(subtype)) {

                                PdfArray annotRect = annot.getAsArray(PdfName.RECT);
                                PageBounds pageBounds = PdfViewActivity.toPageRects(this.host.activity, annotRect, pdfWidth, pdfHeight);

                                // The whole-annotation Rect goes on markup itself, while the
                                // rectangles built from QuadPoints go into markup.items.
                                DrawingState markup = new DrawingState();
                                markup.bounds = (pageBounds.bounds);
                                markup.pdfRect = (pageBounds.pdfRect);

                                // split the point list into groups of up to eight values
                                PdfArray quadPointsArray = annot.getAsArray(PdfName.QUADPOINTS);
                                double[] quadPoints = quadPointsArray.asDoubleArray();

                                List<double[]> groups = new ArrayList<>();
                                // An empty QuadPoints array leaves markup with its Rect bounds and
                                // no items.
                                if (quadPoints.length != 0) {

                                    for (int q = 0, p = 0; q < quadPoints.length; ) {
                                        // p moves ahead by eight, or by what is left; with 24
                                        // values it goes 8, 16, 24 and three groups are copied.
                                        p += Math.min(8, quadPoints.length - p);
                                        double[] group = Arrays.copyOfRange(quadPoints, q, p);
                                        groups.add(group);
                                        q += group.length;
                                        // q ends equal to p, so the next copy starts where this
                                        // one ended and the loop stops once p reaches the array
                                        // length.
                                        q = p;
                                    }
                                }

                                // Each group adds one AnnotationBounds to markup.items, so 16 values
                                // give two.
                                for (double[] group : groups) {
                                    // rectangle from the first, second, third and sixth value of the group
                                    PdfArray groupRect = new PdfArray();
                                    PdfNumber left = new PdfNumber(group[0]);
                                    groupRect.add(0, left);
                                    PdfNumber bottom = new PdfNumber(group[1]);
                                    groupRect.add(1, bottom);
                                    PdfNumber right = new PdfNumber(group[2]);
                                    groupRect.add(2, right);
                                    PdfNumber top = new PdfNumber(group[5]);
                                    groupRect.add(3, top);

                                    // Each group rectangle goes through the same conversion as the
                                    // annotation Rect, so every item gets view bounds and a PDF
                                    // rectangle on the same scale.
                                    PageBounds groupBounds = PdfViewActivity.toPageRects(this.host.activity, groupRect, pdfWidth, pdfHeight);
                                    AnnotationBounds item = new AnnotationBounds();
                                    item.bounds = groupBounds.bounds;
                                    item.pdfRect = groupBounds.pdfRect;
                                    markup.items.add(item);

                                }

                                PdfArray colorArray = annot.getAsArray(PdfName.C);
                                BaseColor color = colorArray == null ? BaseColor.BLACK : new BaseColor(((float) colorArray.getAsNumber(0).doubleValue()), ((float) colorArray.getAsNumber(1).doubleValue()), ((float) colorArray.getAsNumber(2).doubleValue()));

                                markup.page = (i + 1 - 1);
                                markup.color = color.getRGB();

                                // markupType carries the MarkupType value that tells highlight,
                                // strike-through and underline apart.
                                if (PdfName.HIGHLIGHT.equals(subtype)) {
                                    markup.markupType = MarkupType.HIGHLIGHT.value;
                                } else if (PdfName.STRIKEOUT.equals(subtype)) {
                                    markup.markupType = MarkupType.STRIKETRHOUGH.value;
                                } else if (PdfName.UNDERLINE.equals(subtype)) {
                                    markup.markupType = MarkupType.UNDERLINE.value;
                                }

                                // Highlight, strike-out and underline all land in the one
                                // textMarkups list.
                                host.activity.textMarkups.add(markup);

                            } else if (PdfName.FREETEXT.equals(subtype)) {
                                PdfArray annotRect = annot.getAsArray(PdfName.RECT);
                                PageBounds pageBounds = PdfViewActivity.toPageRects(this.host.activity, annotRect, pdfWidth, pdfHeight);
                                // The item starts with empty text; its text, font name and colour
                                // are filled from the appearance stream below.
                                FreeTextItem freetext = new FreeTextItem("");
                                freetext.bounds = pageBounds.bounds;
                                freetext.pdfRect = pageBounds.pdfRect;
                                freetext.page = (i+1-1);


                                PdfDictionary appearances = annot.getAsDict(PdfName.AP);
                                // Without an AP dictionary the FreeText annotation is dropped,
                                // since continue moves on before freetext is added.
                                if (appearances == null) continue;
                                // Only the normal (N) appearance is read; its Resources supply the
                                // fonts and are passed to the content processor.
                                PdfDictionary normalAppearance = appearances.getAsStream(PdfName.N);

                                PdfDictionary resources = normalAppearance.getAsDict(PdfName.RESOURCES);
                                PdfDictionary fonts = resources.getAsDict(PdfName.FONT);
                                if (fonts != null) {
                                    // Every key found in the font resources overwrites
                                    // fontName, so the last match wins.
                                    for (PdfName key : fonts.getKeys()) {
                                        PdfDictionary font = fonts.getAsDict(key);
                                        if (font != null) {

                                            PdfName baseFont = font.getAsName(PdfName.BASEFONT);
                                            // A PDF name prints with a leading slash, so
                                            // /Helvetica becomes Helvetica after the split below.
                                            String fontName = (baseFont.toString());

                                            // keep the part after the leading slash
                                            if (fontName.contains("/")) {
                                                String[] parts = fontName.split("/");
                                                if (parts.length > 1) {
                                                    fontName = (parts[1]);
                                                }
                                            }
                                            freetext.fontName = (fontName);
                                        }
                                    }
                                }

                                TextAccumulator  accumulator = new TextAccumulator();

                                PdfContentStreamProcessor processor = new PdfContentStreamProcessor(accumulator);
                                // processContent runs the appearance stream's operators with its
                                // resources and reports them to the accumulator; text and
                                // fillColor are read only after it returns.
                                processor.processContent(ContentByteUtils.getContentBytesFromContentObject(normalAppearance), resources);
                                freetext.text = (accumulator.text);
                                freetext.color = (accumulator.fillColor.getRGB());
                                host.activity.freeTexts.add(freetext);

                            }
                            else if (PdfName.STAMP.equals(subtype)) {

                                PdfArray annotRect = annot.getAsArray(PdfName.RECT);
                                PageBounds pageBounds = PdfViewActivity.toPageRects(this.host.activity, annotRect, pdfWidth, pdfHeight);

                                // A stamp with no AP dictionary produces nothing.
                                PdfDictionary stampAppearances = annot.getAsDict(PdfName.AP);
                                if (stampAppearances != null) {
                                    PdfDictionary normalStamp = stampAppearances.getAsStream(PdfName.N);
                                    PdfDictionary stampResources = normalStamp.getAsDict(PdfName.RESOURCES);

                                    PageTextCollector collector = new PageTextCollector();
                                    // The collector sees the stamp's normal appearance once; its
                                    // image, text and textColor then decide which of three kinds
                                    // of item the stamp becomes.
                                    new PdfContentStreamProcessor(collector).processContent(ContentByteUtils.getContentBytesFromContentObject(normalStamp), stampResources);

                                    // An image with a bitmap takes precedence: the stamp becomes
                                    // an ImageState in stampAnnots.
                                    if (collector.image != null && collector.image.bitmap != null) {
                                        ImageState stamp = new ImageState();
                                        stamp.bounds = (pageBounds.bounds);
                                        stamp.pdfRect = (pageBounds.pdfRect);

                                        Bitmap bitmap = null;
                                        // A mask is combined with the image. With no mask, or a
                                        // null result, the plain image is used and masked keeps
                                        // its default.
                                        if (collector.image.mask != null) {
                                            bitmap = BitmapHelpers.applyMask(collector.image.bitmap, collector.image.mask);
                                        }

                                        if (bitmap != null) {
                                            stamp.image.bitmap = bitmap;
                                            stamp.masked = true;
                                        } else {
                                            stamp.image.bitmap = collector.image.bitmap;
                                        }
                                        stamp.page = (i + 1 - 1);
                                        host.activity.stampAnnots.add(stamp);
                                    } else if (collector.text.equals("")) {
                                        // With no image and empty text, the appearance is parsed
                                        // as drawn paths; the parser gets the zero-based page, the
                                        // stamp bounds and both the PDF and base page sizes, and
                                        // its paths go to inkSigns.
                                        ContentStreamParser parser = new ContentStreamParser(this.host.activity,
                                                i + 1 - 1,
                                                pageBounds,
                                                pdfWidth,
                                                pdfHeight,
                                                host.activity.pageBaseWidth, host.activity.pageBaseHeight);
                                        // These are the same Resources already read into
                                        // stampResources.
                                        PdfDictionary normalResources = normalStamp.getAsDict(PdfName.RESOURCES);
                                        parser.processContents(normalResources);
                                        host.activity.inkSigns.addAll(parser.paths);
                                    } else {
                                        // Any other stamp holds text and becomes a callout
                                        // FreeTextItem carrying that text.
                                        FreeTextItem freetext = new FreeTextItem(collector.text);
                                        freetext.bounds = (pageBounds.bounds);
                                        freetext.pdfRect = (pageBounds.pdfRect);
                                        freetext.page = (i+1-1);

                                        // The text colour is the one the collector recorded while
                                        // processing the appearance.
                                        freetext.color = (collector.textColor.getRGB());
                                        // Lowercasing makes matching ignore case. The first
                                        // matching keyword, in this order, picks the fill.
                                        // Matching is by substring, and with no match the fill
                                        // keeps the FreeTextItem default.
                                        String text = collector.text.toLowerCase();
                                        // For "Not Approved", "not" matches before "approved", so
                                        // the fill is #FFAB91 rather than #81C784; "APPROVED"
                                        // alone gives #81C784.
                                        if (text.contains("sign")) {
                                            freetext.fillColor = (Color.parseColor("#FFAB91"));
                                        } else if (text.contains("not")) {
                                            freetext.fillColor = (Color.parseColor("#FFAB91"));
                                        } else if (text.contains("expired")) {
                                            freetext.fillColor = (Color.parseColor("#FFAB91"));
                                        } else if (text.contains("void")) {
                                            freetext.fillColor = (Color.parseColor("#FFAB91"));
                                        } else if (text.contains("witness")) {
                                            freetext.fillColor = (Color.parseColor("#FFFF8D"));
                                        } else if (text.contains("approved")) {
                                            freetext.fillColor = (Color.parseColor("#81C784"));
                                        } else if (text.contains("final") || text.contains("complete")) {
                                            freetext.fillColor = (Color.parseColor("#81C784"));
                                        }

                                        // Text stamps go to callouts, not to freeTexts.
                                        host.activity.callouts.add(freetext);

                                    }

                                }


                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            // The stack trace is only printed; no message reaches the user, and the redraw below
            // still runs.
            e.printStackTrace();
        }

        // Views must be invalidated on the UI thread, so the redraw is posted there, whether
        // loading finished or stopped early.
        host.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.activity.pdfView.invalidate();

            }
        });
    }

    /**
     * Only stores the holder; loading starts when run is called, on whichever thread calls it.
     */
    public AnnotationLoader(PdfActivityHolder host) {
        this.host = host;
    }
}
