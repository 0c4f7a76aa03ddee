package app.pdf;

import c.d.b.e_2;
import c.d.b.w0.v4.d_2;
import c.d.b.w0.v4.p;
import c.d.b.w0.v4.q;
import c.d.b.w0.v4.r;

/**
 * Joins text chunks into one string, breaking lines when the vertical position changes.
 */
public class TextAccumulator implements p {
    public String text = "";
    public float lastY = 0.0F;
    public e_2 fillColor = e_2.c_4;

    @Override
    public void e() {
    }

    @Override
    public void a() {
    }

    @Override
    public void c(d_2 renderinfo) {
    }

    @Override
    public void f(q info) {
        r textmatrix = info.c().a;
        // a change of the vertical position starts a new line
        if (textmatrix.a[1] != this.lastY) {
            // No break before the first chunk. A chunk exactly at y 0 also gets none.
            if (this.lastY != 0.0F) {
                this.text = this.text + "\n";
            }
        }
        this.text = this.text + info.e();
        this.lastY = textmatrix.a[1];
        // Only the most recent chunk's fill colour is kept.
        this.fillColor = info.d.m;
    }
}
