package app.pdf;

import android.graphics.BitmapFactory;

import c.d.b.e_2;
import c.d.b.w0.d3;
import c.d.b.w0.g2;
import c.d.b.w0.l0;
import c.d.b.w0.v4.d_2;
import c.d.b.w0.v4.o;
import c.d.b.w0.v4.p;
import c.d.b.w0.v4.q;
import c.d.b.w0.v4.r;

import java.io.IOException;

/**
 * Collects page text and the last image seen while content is parsed.
 */
public class PageTextCollector implements p{
    public String text = "";
    public PageBitmaps thumbnail;
    public float lastLineY = 0;
    public e_2 textColor = e_2.c_4;

    public PageTextCollector() {}

    @Override
    public void a() {

    }

    /**
     * A null image returns before touching thumbnail. Each decoded image replaces the previous
     * one, and an IOException leaves the earlier value.
     */
    @Override
    public void c(d_2 info) {
        try {
            o pdfImage = info.a();
            PageBitmaps imageProp = new PageBitmaps();
            if (pdfImage == null) return;
            byte[] data = pdfImage.b;
            imageProp.image = BitmapFactory.decodeByteArray(data, 0, data.length);
            l0 dict = (l0) pdfImage.a.N(g2.f6);
            if (dict != null) {
                o thumbnail = new o(dict, d3.E(dict),null);
                data = thumbnail.b;
                imageProp.thumbnail = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            this.thumbnail = imageProp;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void e() {

    }

    @Override
    public void f(q info) {
        // lastLineY of 0 means no line seen yet, so the first chunk never gets a leading newline.
        // A later chunk starts a new line only when its y differs from the previous one.
        String pendingText = info.e();
        r pendingTextMatrix = info.c().a;
        // a new baseline starts a new line of text
        this.text = lastLineY != pendingTextMatrix.a[1] && lastLineY != 0f ? this.text + "\n" + pendingText : this.text + pendingText;
        this.lastLineY = pendingTextMatrix.a[1];
        textColor = info.d.m;
    }
}
