package app.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;

import c.c.b.b.h.a.wt2;
import c.d.b.e_2;
import c.d.b.w0.g2;
import c.d.b.w0.i2;
import c.d.b.w0.j1;
import c.d.b.w0.l0;
import c.d.b.w0.t0;
import c.d.b.w0.v4.n;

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
            for (int i = 0; i < host.activity.pdfDocument.p(); i++) {
                // The PDF page size is the scale source for converting coordinates to
                // pageBaseWidth and pageBaseHeight.
                float pdfwidth = host.activity.pdfDocument.u(i + 1).v();
                float pdfheight = host.activity.pdfDocument.u(i + 1).h();

                j1 pg1 = host.activity.pdfDocument.r(i + 1);
                t0 arrAnnots = pg1.H(g2.w);
                if (arrAnnots != null) {
                    for (int j = 0; j < arrAnnots.size(); j++) {
                        j1 dct = arrAnnots.L(j);
                        g2 subtype = dct.L(g2.A6);
                        // Any subtype outside these seven is skipped.
                        if (g2.g3.equals(subtype) || g2.j6.equals(subtype) || g2.U2.equals(subtype) || g2.s6.equals(subtype) || g2.x7.equals(subtype) || g2.t2.equals(subtype) || g2.k6.equals(subtype)) {

                            if (g2.g3.equals(subtype)) {
                                t0 arr = dct.H(g2.h3);
                                j1 bs = dct.J(g2.Z);
                                // The width stays 5 when there is no border dictionary or width
                                // entry.
                                float borderWidth = 5;
                                if (bs != null) {
                                    i2 num = bs.M(g2.Q7);
                                    if (num != null) {
                                        borderWidth = (float) num.h;
                                    }

                                }
                                t0 clr_array = dct.H(g2.b0);
                                // Only the first three colour entries are read; the a value built
                                // from them is stored as the colour.
                                e_2 clr = new e_2(((float) clr_array.O(0).h), ((float) clr_array.O(1).h), ((float) clr_array.O(2).h));

                                // Each sub-array becomes its own InkAnnotation, sharing width,
                                // colour and bounds.
                                for (int ls = 0; ls < arr.size(); ls++) {
                                    InkAnnotation meditInk = new InkAnnotation();
                                    meditInk.strokeWidth = (float) borderWidth;
                                    meditInk.color = clr.a;

                                    t0 subarr = arr.K(ls);
                                    PointScale ps = new PointScale();

                                    // Values alternate x, y. An even index starts a new point and
                                    // an odd index completes and adds it, so a trailing x without
                                    // a y is dropped.
                                    for (int k = 0; k < subarr.size(); k++) {
                                        if ((k % 2) == 0) {

                                            ps = new PointScale();
                                            ps.point.x = ((float) subarr.O(k).h / pdfwidth * host.activity.pageBaseWidth);

                                        } else {
                                            // The y value is flipped because PDF's origin is
                                            // bottom-left while the view's is top-left. With
                                            // pdfheight 800 and pageBaseHeight 1600, y 200 becomes
                                            // 1600 - 400 = 1200; with pdfwidth 600 and
                                            // pageBaseWidth 1200, x 150 becomes 300.
                                            ps.point.y = host.activity.pageBaseHeight - ((float) subarr.O(k).h / pdfheight * host.activity.pageBaseHeight);
                                            meditInk.points.add(ps);
                                        }
                                    }
                                    meditInk.page = i + 1 - 1;

                                    t0 annrect = dct.H(g2.B5);
                                    PageBounds pagebounds = PdfViewActivity.makeTextBox(this.host.activity, annrect, pdfwidth, pdfheight);
                                    meditInk.quad = pagebounds.pageRect;
                                    meditInk.bounds = pagebounds.visibleRect;
                                    host.activity.freeHandStrokes.add(meditInk);
                                }
                            } else if (g2.j6.equals(subtype)) {
                                t0 annrect = dct.H(g2.B5);
                                PageBounds pagebounds = PdfViewActivity.makeTextBox(this.host.activity, annrect, pdfwidth, pdfheight);
                                HighlightAnnotation box = new HighlightAnnotation();
                                box.bounds = (pagebounds.visibleRect);
                                box.quad = (pagebounds.pageRect);

                                j1 bs = dct.J(g2.Z);
                                float borderWidth = 5;
                                if (bs != null) {
                                    i2 num = bs.M(g2.Q7);
                                    if (num != null) {
                                        borderWidth = (float) num.h;
                                    }

                                }
                                t0 clr_array = dct.H(g2.b0);
                                e_2 clr = new e_2(((float) clr_array.O(0).h), ((float) clr_array.O(1).h), ((float) clr_array.O(2).h));

                                box.page = i + 1 - 1;
                                box.color =  clr.a;
                                box.borderWidth = borderWidth;
                                host.activity.boxAnnots.add(box);
                            } else if (g2.U2.equals(subtype) || g2.s6.equals(subtype) || g2.x7.equals(subtype)) {

                                t0 annrect = dct.H(g2.B5);
                                PageBounds pagebounds = PdfViewActivity.makeTextBox(this.host.activity, annrect, pdfwidth, pdfheight);

                                DrawingState dw = new DrawingState();
                                dw.bounds = (pagebounds.visibleRect);
                                dw.padding = (pagebounds.pageRect);

                                // split the point list into groups of up to eight values
                                t0 qpointsarr = dct.H(g2.u5);
                                // Twenty values give groups 0-7, 8-15 and 16-19. The rectangle
                                // below reads index 5, so every group, the last included, is
                                // expected to hold at least six values.
                                double[] qpoints = qpointsarr.J();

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
                                    t0 qrect = new t0();
                                    i2 num1 = new i2(qd[0]);
                                    qrect.h.add(0, num1);
                                    i2 num2 = new i2(qd[1]);
                                    qrect.h.add(1, num2);
                                    i2 num3 = new i2(qd[2]);
                                    qrect.h.add(2, num3);
                                    i2 num4 = new i2(qd[5]);
                                    qrect.h.add(3, num4);

                                    PageBounds p = PdfViewActivity.makeTextBox(this.host.activity, qrect, pdfwidth, pdfheight);
                                    AnnotationBounds res = new AnnotationBounds();
                                    res.bounds = p.visibleRect;
                                    res.pdfRect = p.pageRect;
                                    dw.items.add(res);

                                }

                                t0 clr_array = dct.H(g2.b0);
                                e_2 clr = new e_2(((float) clr_array.O(0).h), ((float) clr_array.O(1).h), ((float) clr_array.O(2).h));

                                dw.strokeWidth = (i + 1 - 1);
                                dw.strokeColor = clr.a;

                                // fillColor carries the MarkupType value that tells highlight,
                                // strike-through and underline apart.
                                if (g2.U2.equals(subtype)) {
                                    dw.fillColor = MarkupType.HIGHLIGHT.value;
                                } else if (g2.s6.equals(subtype)) {
                                    dw.fillColor = MarkupType.STRIKETRHOUGH.value;
                                } else if (g2.x7.equals(subtype)) {
                                    dw.fillColor = MarkupType.UNDERLINE.value;
                                }

                                host.activity.textMarkups.add(dw);

                            } else if (g2.t2.equals(subtype)) {
                                t0 annrect = dct.H(g2.B5);
                                PageBounds pagebounds = PdfViewActivity.makeTextBox(this.host.activity, annrect, pdfwidth, pdfheight);
                                FreeTextItem freetext = new FreeTextItem("");
                                freetext.visibleRect = pagebounds.visibleRect;
                                freetext.pageRect = pagebounds.pageRect;
                                freetext.pageIndex = (i+1-1);


                                j1 pdfNormalAppearance = dct.J(g2.y);
                                // Text and colour come from the normal appearance stream, not from
                                // the annotation's own entries.
                                j1 dctAp = pdfNormalAppearance.N(g2.g4);

                                j1 dctResources = dctAp.J(g2.H5);
                                j1 dctRes = dctResources.J(g2.h2);
                                if (dctRes != null) {
                                    // Every key from R() found in the font resources overwrites
                                    // fontFile, so the last match wins.
                                    for (g2 key : com.garsano.reader_scanner.R()) {
                                        j1 dct3 = dctRes.J(key);
                                        if (dct3 != null) {

                                            g2 fontObj = dct3.L(g2.M);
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
                                            freetext.fontFile = (fontname);
                                        }
                                    }
                                }

                                TextAccumulator  action = new TextAccumulator();

                                // TextAccumulator collects the shown text and fill colour while
                                // the stream is parsed.
                                n reader = new n(action);
                                reader.g(wt2.C(dctAp), dctResources);
                                freetext.text = (action.text);
                                freetext.color = (action.fillColor.a);
                                host.activity.freeTexts.add(freetext);

                            }
                            else if (g2.k6.equals(subtype)) {

                                t0 annrect = dct.H(g2.B5);
                                PageBounds pagebounds = PdfViewActivity.makeTextBox(this.host.activity, annrect, pdfwidth, pdfheight);

                                j1 dStamp = dct.J(g2.y);
                                // A stamp without an appearance dictionary adds nothing.
                                if (dStamp != null) {
                                    j1 nStamp = dStamp.N(g2.g4);
                                    j1 dctRes2 = nStamp.J(g2.H5);

                                    PageTextCollector collector = new PageTextCollector();
                                    new n(collector).g(wt2.C(nStamp), dctRes2);

                                    // An image becomes a stamp, no image and no text become ink
                                    // paths, and text becomes a callout.
                                    if (collector.thumbnail != null && collector.thumbnail.image != null) {
                                        ImageState its = new ImageState();
                                        its.visibleRect = (pagebounds.visibleRect);
                                        its.pageRect = (pagebounds.pageRect);

                                        Bitmap bitmap = null;
                                        // A mask is combined with the image. With no mask, or a
                                        // null result, the plain image is used and isMask keeps
                                        // its default.
                                        if (collector.thumbnail.mask != null) {
                                            bitmap = b.a0.t.p(collector.thumbnail.image, collector.thumbnail.mask);
                                        }

                                        if (bitmap != null) {
                                            its.bitmaps.image = bitmap;
                                            its.isMask = true;
                                        } else {
                                            its.bitmaps.image = collector.thumbnail.image;
                                        }
                                        its.bitsPerComponent = (i + 1 - 1);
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
                                        j1 nStampnew = ((l0) nStamp).J(g2.H5);
                                        parser.processContents(nStampnew);
                                        host.activity.inkSigns.addAll(parser.paths);
                                    } else {
                                        FreeTextItem freetext = new FreeTextItem(collector.text);
                                        freetext.visibleRect = (pagebounds.visibleRect);
                                        freetext.pageRect = (pagebounds.pageRect);
                                        freetext.pageIndex = (i+1-1);

                                        freetext.color = (collector.textColor.a);
                                        // Lowercasing makes matching ignore case. The first
                                        // matching keyword, in this order, picks the border.
                                        // Matching is by substring, and with no match the border
                                        // keeps the FreeTextItem default.
                                        String text = collector.text.toLowerCase();
                                        if (text.contains("sign")) {
                                            freetext.borderColor = (Color.parseColor("#FFAB91"));
                                        } else if (text.contains("not")) {
                                            freetext.borderColor = (Color.parseColor("#FFAB91"));
                                        } else if (text.contains("expired")) {
                                            freetext.borderColor = (Color.parseColor("#FFAB91"));
                                        } else if (text.contains("void")) {
                                            freetext.borderColor = (Color.parseColor("#FFAB91"));
                                        } else if (text.contains("witness")) {
                                            freetext.borderColor = (Color.parseColor("#FFFF8D"));
                                        } else if (text.contains("approved")) {
                                            freetext.borderColor = (Color.parseColor("#81C784"));
                                        } else if (text.contains("final") || text.contains("complete")) {
                                            freetext.borderColor = (Color.parseColor("#81C784"));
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
