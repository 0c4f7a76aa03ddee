package app.pdf;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.util.StringHelpers;

import c.d.b.e_2;
import c.d.b.i0;
import c.d.b.u0.j;
import c.d.b.u0.l;
import c.d.b.w0.b1;
import c.d.b.w0.b4;
import c.d.b.w0.d3;
import c.d.b.w0.d_2;
import c.d.b.w0.g2;
import c.d.b.w0.h4;
import c.d.b.w0.i2;
import c.d.b.w0.j1;
import c.d.b.w0.m3;
import c.d.b.w0.r0;
import c.d.b.w0.s0;
import c.d.b.w0.t0;
import c.d.b.w0.y0;

import com.garsano.reader_scanner.PdfViewActivity;
import com.garsano.reader_scanner.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Writes pending markups, ink strokes, shapes and free texts into a copy of the open PDF, removes
 * annotations matched by undoStack markers, then copies the result back over fileUri. All toasts
 * and view changes go through runOnUiThread.
 */
public class SaveAnnotationsTask implements Runnable{
    public final PdfViewActivity activity;
    public SaveAnnotationsTask(PdfViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Temporary output in the external cache. Every save reuses the name tempf.pdf and
        // overwrites the previous one.
        File file = new File(StringHelpers.appendTwo(new StringBuilder().append(activity.getExternalCacheDir()),File.separator,"tempf.pdf"));
        boolean error = false;
        try {
            // The stream must be a FileInputStream. Any other stream type throws here, and the
            // save then reports an error.
            FileChannel channel = ((FileInputStream) activity.getContentResolver().openInputStream(activity.fileUri)).getChannel();
            l source;
            // Inputs up to 64 MiB (67,108,864 bytes) use the first source type, and larger ones
            // use the second.
            if (channel.size() <= 64l * 1024l * 1024l) {
                source = new c.d.b.u0.d_2(channel);
            } else {
                source = new j(channel);
            }
            c.d.b.u0.e_2 pdfSource = new c.d.b.u0.e_2(source);
            b4 doc = new b4(pdfSource);
            // An empty password is passed as null. Otherwise the string's bytes in the platform
            // default charset are passed.
            d3 renderer = new d3(doc, activity.password.equals("")? null: activity.password.getBytes());
            FileOutputStream fos = new FileOutputStream(file);
            m3 writer = new m3(renderer, fos);
            //draw text markup annotations
            if (activity.markupsLayer.size() > 0) {
                for (DrawingState state : activity.markupsLayer) {
                    // Only states whose dirty flag is false are written. The flag is set
                    // afterwards, so a later save skips them.
                    if (!state.dirty) {
                        ArrayList<float[]> list = new ArrayList<>();
                        for (AnnotationBounds bounds : state.items) {
                            i0 rect = bounds.pdfRect;
                            // Eight numbers per rectangle, with corners in the order (e,f), (g,f),
                            // (e,h), (g,h). For e=10, f=20, g=110, h=32 this gives
                            // 10,20,110,20,10,32,110,32.
                            list.add(new float[]{rect.e,rect.f,rect.g,rect.f,rect.e,rect.h,rect.g,rect.h});
                        }
                        r0 markupAnnot = new r0(writer.a, state.padding);
                        // Only 0 and 1 pick their own subtype. Any other fillColor takes the last
                        // branch.
                        if (state.fillColor == MarkupType.HIGHLIGHT.value) {
                            markupAnnot.T(g2.A6, g2.U2);
                        } else if (state.fillColor == MarkupType.STRIKETRHOUGH.value) {
                            markupAnnot.T(g2.A6, g2.s6);
                        } else {
                            markupAnnot.T(g2.A6, g2.x7);
                        }
                        t0 array = new t0();
                        // All rectangles go into one flat array, so a state with three items
                        // yields 24 numbers.
                        for (float[] ar : list) {
                            for (int i = 0; i < ar.length; i++) {
                                i2 number;
                                array.h.add(number = new i2((double) ar[i]));
                            }
                        }
                        markupAnnot.T(g2.u5, array);
                        markupAnnot.c0(new e_2(state.strokeColor));
                        markupAnnot.e0(4);
                        state.dirty = true;
                        writer.a(markupAnnot, state.strokeWidth);
                    }
                }
            }
            //draw the freehand drawing if any
            for (InkAnnotation item : activity.freeHandStrokes) {
                // A stroke is written only when it is selected and not yet visible. Setting
                // visible afterwards keeps it from being added twice.
                if (item.selected && !item.visible) {
                    // Pages are addressed one-based here, so item.page counts from zero.
                    float height = renderer.u(item.page + 1).h();
                    float width = renderer.u(item.page + 1).v();
                    float[] points = new float[item.points.size() * 2];
                    int i = 0;
                    for (PointScale ps : item.points) {
                        // scaleX is a percentage of the page width, so 25 on a page 600 wide gives
                        // 150.
                        float x = (width * ps.scaleX) / 100;
                        float y = StringHelpers.computeOffset(ps.scaleY, height, 100, height);
                        points[i] = x; i++;
                        points[i] = y; i++;
                    }
                    // Even indexes hold x and odd ones hold y. Bounds start from the first point,
                    // so an item with no points throws and the save reports an error.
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
                    i0 rect = new i0(minX, minY - 10.0F, maxX, maxY);
                    r0 annotation = r0.W(writer.a, rect, "", new float[][]{points});
                    annotation.T(g2.P4, annotation.m.S(item.page + 1));
                    annotation.c0(new e_2(item.color));
                    annotation.e0(4);
                    // Half the stroke width is passed, so a strokeWidth of 4 gives 2.
                    annotation.T(g2.Z, new y0(item.strokeWidth / 2f, 0,null));
                    writer.a(annotation, item.page + 1);
                    item.visible = true;
                }
            }
            //draw shapes
            for (PendingShape shape : activity.shapeAnnots) {
                if (!shape.saved) {
                    float height = renderer.u(shape.pageIndex + 1).h();
                    float width = renderer.u(shape.pageIndex + 1).v();
                    activity.writeShapeAnnot(shape, height, width, writer);
                    shape.saved = true;
                }
            }
            //draw free texts
            if (activity.freeTexts.size() > 0) {
                // Only pending items are written, and pending is cleared afterwards.
                for (FreeTextItem ftext : activity.freeTexts) {
                    if (ftext.pending) {
                        float height = renderer.u(ftext.pageIndex + 1).h();
                        float width = renderer.u(ftext.pageIndex + 1).v();
                        // The font is read from the assets path named by fontFile, with Identity-H
                        // encoding, once per item.
                        d_2 font = d_2.e("assets/" + ftext.fontFile, "Identity-H", true);
                        ArrayList<d_2> reslist = new ArrayList<>();
                        reslist.add(font);
                        // visibleRect is scaled from pageBaseWidth/pageBaseHeight to the page
                        // size, and y is flipped to count from the bottom. The box grows 10 to the
                        // left and 10 downward. With width 600 and pageBaseWidth 1000, left 500
                        // gives 290. With height 800 and pageBaseHeight 1000, bottom 400 gives 470
                        // and top 300 gives 560.
                        float left = ((ftext.visibleRect.left * width) / activity.pageBaseWidth) + (-10);
                        float bottom = (height + (-10)) - ((ftext.visibleRect.bottom * height) / activity.pageBaseHeight);
                        float right = (ftext.visibleRect.right * width) / activity.pageBaseWidth;
                        float top = height - ((ftext.visibleRect.top * height) / activity.pageBaseHeight);
                        i0 rect = new i0(left, bottom, right, top);
                        h4 fte = new h4(writer.a, rect, null);
                        fte.j = ftext.text;
                        fte.g = 14;
                        fte.y_2 = d_2.e("Helvetica", "Cp1252", false);
                        fte.e = new e_2(ftext.color);
                        fte.o = 4096;
                        fte.v = 2;
                        fte.w = 2;
                        fte.h = 4;
                        fte.x = reslist;
                        s0 ap = fte.i();
                        r0 freeTextAnnotation = r0.V(writer.a, rect, null, new b1(null));
                        freeTextAnnotation.b0(g2.g4, ap);
                        writer.a(freeTextAnnotation, ftext.pageIndex + 1);
                        ftext.pending = false;
                    }
                }
            }
            //remove annotations whose rectangle matches a marker's rectangle
            int index = -1;
            t0 ar = null;
            // The page's array is fetched again only when pageIndex differs from the previous
            // marker's, so markers grouped by page cost one lookup per group.
            for (MarkerItem pr : activity.undoStack) {
                if (index != pr.pageIndex) {
                    ar = renderer.r(pr.pageIndex + 1).H(g2.w);
                    index = pr.pageIndex;
                }
                if (ar == null) continue;
                for (int x = 0; x < ar.size(); x++) {
                    j1 annotdict = ar.L(x);
                    if (annotdict != null) {
                        t0 rectar = annotdict.H(g2.B5);
                        if (rectar != null) {
                            float left = (float) rectar.O(0).h;
                            float bottom = (float) rectar.O(1).h;
                            // A match needs the first two rectangle numbers to equal pageRect.e
                            // and pageRect.f exactly as floats.
                            if (left == pr.pageRect.e && bottom == pr.pageRect.f) {
                                ar.T(x);
                            }
                        }
                    }
                }

            }
            activity.dirty = false;
            writer.b();
            renderer.f();
        } catch (Exception ex) {
            error = true;
        }
        if (!error) {
            try {
                // Copies the finished temp file over the original uri in 4096-byte chunks.
                FileInputStream is = new FileInputStream(file);
                FileOutputStream fosout = (FileOutputStream) activity.getContentResolver().openOutputStream(activity.fileUri);
                // With no output stream the method returns without any toast.
                if (fosout == null) return;
                byte[] buffer = new byte[4096];
                int len;
                while ((len = is.read(buffer, 0, buffer.length)) != -1) {
                    fosout.write(buffer, 0, len);
                }
                fosout.flush();
                is.close();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.clearButton != null) activity.clearButton.setVisibility(View.GONE);
                        if (activity.colorButton != null) activity.colorButton.setVisibility(View.GONE);
                        String msg = activity.getString(R.string.savdrawing);
                        View layout = activity.getLayoutInflater().inflate(R.layout.toast_layout, null);
                        TextView label = (TextView) layout.findViewById(R.id.txtsms);
                        label.setText(msg);
                        label.setTextColor(Color.WHITE);
                        layout.setPadding(5, 5, 5, 1);
                        Toast toast = new Toast(activity);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.setView(layout);
                        toast.show();
                        // The temp file is deleted only here, after a successful copy. After an
                        // error it stays in the cache.
                        file.delete();
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String msg = activity.getString(R.string.saverr);
                    View layout = activity.getLayoutInflater().inflate(R.layout.toast_layout, null);
                    TextView label = (TextView) layout.findViewById(R.id.txtsms);
                    label.setText(msg);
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
