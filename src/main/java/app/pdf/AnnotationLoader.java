package app.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.util.BitmapHelpers;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.pdf.PRStream;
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

/**
 * Walks every page of pdfDocument and turns seven annotation subtypes into entries of the
 * activity's lists. It then redraws pdfView on the UI thread.
 */
public class AnnotationLoader implements Runnable {

    public final PdfActivityHolder host;

    @Override
    public void run() {
        // One try wraps the whole walk. Any exception stops loading the remaining annotations and
        // pages, and entries added before it stay in the lists.
        try {

            // i is zero-based. Document calls take i + 1, and stored page indexes equal i.
            for (int i = 0; i < host.activity.pdfDocument.getNumberOfPages(); i++) {
                // The PDF page size is the scale source for converting coordinates to
                // pageBaseWidth and pageBaseHeight.
                float pdfwidth = host.activity.pdfDocument.getPageSize(i + 1).getWidth();
                float pdfheight = host.activity.pdfDocument.getPageSize(i + 1).getHeight();

                PdfDictionary pg1 = host.activity.pdfDocument.getPageN(i + 1);
                PdfArray arrAnnots = pg1.getAsArray(PdfName.ANNOTS);
                if (arrAnnots != null) {
                    for (int j = 0; j < arrAnnots.size(); j++) {
                        PdfDictionary dct = arrAnnots.getAsDict(j);
                        PdfName subtype = dct.getAsName(PdfName.SUBTYPE);
                        // Any subtype outside these seven is skipped.
                        if (PdfName.INK.equals(subtype) || PdfName.SQUARE.equals(subtype) || PdfName.HIGHLIGHT.equals(subtype) || PdfName.STRIKEOUT.equals(subtype) || PdfName.UNDERLINE.equals(subtype) || PdfName.FREETEXT.equals(subtype) || PdfName.STAMP.equals(subtype)) {

                            if (PdfName.INK.equals(subtype)) {
                                PdfArray arr = dct.getAsArray(PdfName.INKLIST);
                                PdfDictionary bs = dct.getAsDict(PdfName.BS);
                                // The width stays 5 when there is no border dictionary or width
                                // entry.
                                float borderWidth = 5;
                                if (bs != null) {
                                    PdfNumber num = bs.getAsNumber(PdfName.W);
                                    if (num != null) {
                                        borderWidth = (float) num.doubleValue();
                                    }

                                }
                                PdfArray clr_array = dct.getAsArray(PdfName.C);
                                // Only the first three colour entries are read; the a value built
                                // from them is stored as the colour, black when there is none.
                                BaseColor clr = clr_array == null ? BaseColor.BLACK : new BaseColor(((float) clr_array.getAsNumber(0).doubleValue()), ((float) clr_array.getAsNumber(1).doubleValue()), ((float) clr_array.getAsNumber(2).doubleValue()));

                                // Each sub-array becomes its own InkAnnotation, sharing width,
                                // colour and bounds.
                                for (int ls = 0; ls < arr.size(); ls++) {
                                    InkAnnotation meditInk = new InkAnnotation();
                                    meditInk.strokeWidth = (float) borderWidth;
                                    meditInk.color = clr.getRGB();

                                    PdfArray subarr = arr.getAsArray(ls);
                                    PointScale ps = new PointScale();

                                    // Values alternate x, y. An even index starts a new point and
                                    // an odd index completes and adds it, so a trailing x without
                                    // a y is dropped.
                                    for (int k = 0; k < subarr.size(); k++) {
                                        if ((k % 2) == 0) {

                                            ps = new PointScale();
                                            ps.point.x = ((float) subarr.getAsNumber(k).doubleValue() / pdfwidth * host.activity.pageBaseWidth);

                                        } else {
                                            // The y value is flipped because PDF's origin is
                                            // bottom-left while the view's is top-left. With
                                            // pdfheight 800 and pageBaseHeight 1600, y 200 becomes
                                            // 1600 - 400 = 1200; with pdfwidth 600 and
                                            // pageBaseWidth 1200, x 150 becomes 300.
                                            ps.point.y = host.activity.pageBaseHeight - ((float) subarr.getAsNumber(k).doubleValue() / pdfheight * host.activity.pageBaseHeight);
                                            meditInk.points.add(ps);
                                        }
                                    }
                                    meditInk.page = i + 1 - 1;

                                    PdfArray annrect = dct.getAsArray(PdfName.RECT);
                                    PageBounds pagebounds = PdfViewActivity.toPageRects(this.host.activity, annrect, pdfwidth, pdfheight);
                                    meditInk.pdfRect = pagebounds.pdfRect;
                                    meditInk.bounds = pagebounds.bounds;
                                    host.activity.freeHandStrokes.add(meditInk);
                                }
                            } else if (PdfName.SQUARE.equals(subtype)) {
                                PdfArray annrect = dct.getAsArray(PdfName.RECT);
                                PageBounds pagebounds = PdfViewActivity.toPageRects(this.host.activity, annrect, pdfwidth, pdfheight);
                                HighlightAnnotation box = new HighlightAnnotation();
                                box.bounds = (pagebounds.bounds);
                                box.pdfRect = (pagebounds.pdfRect);

                                PdfDictionary bs = dct.getAsDict(PdfName.BS);
                                float borderWidth = 5;
                                if (bs != null) {
                                    PdfNumber num = bs.getAsNumber(PdfName.W);
                                    if (num != null) {
                                        borderWidth = (float) num.doubleValue();
                                    }

                                }
                                PdfArray clr_array = dct.getAsArray(PdfName.C);
                                BaseColor clr = clr_array == null ? BaseColor.BLACK : new BaseColor(((float) clr_array.getAsNumber(0).doubleValue()), ((float) clr_array.getAsNumber(1).doubleValue()), ((float) clr_array.getAsNumber(2).doubleValue()));

                                box.page = i + 1 - 1;
                                box.color =  clr.getRGB();
                                box.strokeWidth = borderWidth;
                                host.activity.boxAnnots.add(box);
                            } else if (PdfName.HIGHLIGHT.equals(subtype) || PdfName.STRIKEOUT.equals(subtype) || PdfName.UNDERLINE.equals(subtype)) {

                                PdfArray annrect = dct.getAsArray(PdfName.RECT);
                                PageBounds pagebounds = PdfViewActivity.toPageRects(this.host.activity, annrect, pdfwidth, pdfheight);

                                DrawingState dw = new DrawingState();
                                dw.bounds = (pagebounds.bounds);
                                dw.pdfRect = (pagebounds.pdfRect);

                                // split the point list into groups of up to eight values
                                PdfArray qpointsarr = dct.getAsArray(PdfName.QUADPOINTS);
                                // Twenty values give groups 0-7, 8-15 and 16-19. The rectangle
                                // below reads index 5, so every group, the last included, is
                                // expected to hold at least six values.
                                double[] qpoints = qpointsarr.asDoubleArray();

                                List<double[]> quad = new ArrayList<>();
                                if (qpoints.length != 0) {

                                    for (int q = 0, p = 0; q < qpoints.length; ) {
                                        p += Math.min(8, qpoints.length - p);
                                        double[] qd = Arrays.copyOfRange(qpoints, q, p);
                                        quad.add(qd);
                                        q += qd.length;
                                        q = p;
                                    }
                                }

                                // Each group adds one AnnotationBounds to dw.items, so 16 values
                                // give two.
                                for (double[] qd : quad) {
                                    // rectangle from the first, second, third and sixth value of the group
                                    PdfArray qrect = new PdfArray();
                                    PdfNumber num1 = new PdfNumber(qd[0]);
                                    qrect.add(0, num1);
                                    PdfNumber num2 = new PdfNumber(qd[1]);
                                    qrect.add(1, num2);
                                    PdfNumber num3 = new PdfNumber(qd[2]);
                                    qrect.add(2, num3);
                                    PdfNumber num4 = new PdfNumber(qd[5]);
                                    qrect.add(3, num4);

                                    PageBounds p = PdfViewActivity.toPageRects(this.host.activity, qrect, pdfwidth, pdfheight);
                                    AnnotationBounds res = new AnnotationBounds();
                                    res.bounds = p.bounds;
                                    res.pdfRect = p.pdfRect;
                                    dw.items.add(res);

                                }

                                PdfArray clr_array = dct.getAsArray(PdfName.C);
                                BaseColor clr = clr_array == null ? BaseColor.BLACK : new BaseColor(((float) clr_array.getAsNumber(0).doubleValue()), ((float) clr_array.getAsNumber(1).doubleValue()), ((float) clr_array.getAsNumber(2).doubleValue()));

                                dw.page = (i + 1 - 1);
                                dw.color = clr.getRGB();

                                // markupType carries the MarkupType value that tells highlight,
                                // strike-through and underline apart.
                                if (PdfName.HIGHLIGHT.equals(subtype)) {
                                    dw.markupType = MarkupType.HIGHLIGHT.value;
                                } else if (PdfName.STRIKEOUT.equals(subtype)) {
                                    dw.markupType = MarkupType.STRIKETRHOUGH.value;
                                } else if (PdfName.UNDERLINE.equals(subtype)) {
                                    dw.markupType = MarkupType.UNDERLINE.value;
                                }

                                host.activity.textMarkups.add(dw);

                            } else if (PdfName.FREETEXT.equals(subtype)) {
                                PdfArray annrect = dct.getAsArray(PdfName.RECT);
                                PageBounds pagebounds = PdfViewActivity.toPageRects(this.host.activity, annrect, pdfwidth, pdfheight);
                                FreeTextItem freetext = new FreeTextItem("");
                                freetext.bounds = pagebounds.bounds;
                                freetext.pdfRect = pagebounds.pdfRect;
                                freetext.page = (i+1-1);


                                PdfDictionary pdfNormalAppearance = dct.getAsDict(PdfName.AP);
                                if (pdfNormalAppearance == null) continue;
                                // Text and colour come from the normal appearance stream, not from
                                // the annotation's own entries.
                                PdfDictionary dctAp = pdfNormalAppearance.getAsStream(PdfName.N);

                                PdfDictionary dctResources = dctAp.getAsDict(PdfName.RESOURCES);
                                PdfDictionary dctRes = dctResources.getAsDict(PdfName.FONT);
                                if (dctRes != null) {
                                    // Every key found in the font resources overwrites
                                    // fontName, so the last match wins.
                                    for (PdfName key : dctRes.getKeys()) {
                                        PdfDictionary dct3 = dctRes.getAsDict(key);
                                        if (dct3 != null) {

                                            PdfName fontObj = dct3.getAsName(PdfName.BASEFONT);
                                            String fontname = (fontObj.toString());

                                            // keep the part after the leading slash
                                            if (fontname.contains("/")) {
                                                // "/Helv" splits into "" and "Helv", giving "Helv".
                                                // A name without a slash is kept as is.
                                                String[] parts = fontname.split("/");
                                                if (parts.length > 1) {
                                                    fontname = (parts[1]);
                                                }
                                            }
                                            freetext.fontName = (fontname);
                                        }
                                    }
                                }

                                TextAccumulator  action = new TextAccumulator();

                                // TextAccumulator collects the shown text and fill colour while
                                // the stream is parsed.
                                PdfContentStreamProcessor reader = new PdfContentStreamProcessor(action);
                                reader.processContent(ContentByteUtils.getContentBytesFromContentObject(dctAp), dctResources);
                                freetext.text = (action.text);
                                freetext.color = (action.fillColor.getRGB());
                                host.activity.freeTexts.add(freetext);

                            }
                            else if (PdfName.STAMP.equals(subtype)) {

                                PdfArray annrect = dct.getAsArray(PdfName.RECT);
                                PageBounds pagebounds = PdfViewActivity.toPageRects(this.host.activity, annrect, pdfwidth, pdfheight);

                                PdfDictionary dStamp = dct.getAsDict(PdfName.AP);
                                // A stamp without an appearance dictionary adds nothing.
                                if (dStamp != null) {
                                    PdfDictionary nStamp = dStamp.getAsStream(PdfName.N);
                                    PdfDictionary dctRes2 = nStamp.getAsDict(PdfName.RESOURCES);

                                    PageTextCollector collector = new PageTextCollector();
                                    new PdfContentStreamProcessor(collector).processContent(ContentByteUtils.getContentBytesFromContentObject(nStamp), dctRes2);

                                    // An image becomes a stamp, no image and no text become ink
                                    // paths, and text becomes a callout.
                                    if (collector.image != null && collector.image.bitmap != null) {
                                        ImageState its = new ImageState();
                                        its.bounds = (pagebounds.bounds);
                                        its.pdfRect = (pagebounds.pdfRect);

                                        Bitmap bitmap = null;
                                        // A mask is combined with the image. With no mask, or a
                                        // null result, the plain image is used and masked keeps
                                        // its default.
                                        if (collector.image.mask != null) {
                                            bitmap = BitmapHelpers.applyMask(collector.image.bitmap, collector.image.mask);
                                        }

                                        if (bitmap != null) {
                                            its.image.bitmap = bitmap;
                                            its.masked = true;
                                        } else {
                                            its.image.bitmap = collector.image.bitmap;
                                        }
                                        its.page = (i + 1 - 1);
                                        host.activity.stampAnnots.add(its);
                                    } else if (collector.text.equals("")) {
                                        // Vector content is parsed into paths scaled from the PDF
                                        // page to the base page size.
                                        ContentStreamParser parser = new ContentStreamParser(this.host.activity,
                                                i + 1 - 1,
                                                pagebounds,
                                                pdfwidth,
                                                pdfheight,
                                                host.activity.pageBaseWidth, host.activity.pageBaseHeight);
                                        PdfDictionary nStampnew = ((PRStream) nStamp).getAsDict(PdfName.RESOURCES);
                                        parser.processContents(nStampnew);
                                        host.activity.inkSigns.addAll(parser.paths);
                                    } else {
                                        FreeTextItem freetext = new FreeTextItem(collector.text);
                                        freetext.bounds = (pagebounds.bounds);
                                        freetext.pdfRect = (pagebounds.pdfRect);
                                        freetext.page = (i+1-1);

                                        freetext.color = (collector.textColor.getRGB());
                                        // Lowercasing makes matching ignore case. The first
                                        // matching keyword, in this order, picks the fill.
                                        // Matching is by substring, and with no match the fill
                                        // keeps the FreeTextItem default.
                                        String text = collector.text.toLowerCase();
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

                                        host.activity.callouts.add(freetext);

                                    }

                                }


                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Redraw runs even after an exception, so whatever was loaded is shown.
        host.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                host.activity.pdfView.invalidate();

            }
        });
    }

    public AnnotationLoader(PdfActivityHolder host) {
        this.host = host;
    }
}
