package app.pdf.scroll;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsano.reader_scanner.PDFView;

/**
 * The page number shown at the edge of PDFView while the document moves: at the right edge when
 * pages scroll vertically, at the bottom when they scroll horizontally.
 */
public class ScrollHandle extends TextView {
    public PDFView pdfView;
    public final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public ScrollHandle(Context context) {
        super(context);
        setVisibility(INVISIBLE);
        setTextColor(Color.WHITE);
        setBackgroundColor(0xCC555555);
        setPadding(16, 8, 16, 8);
    }

    public void setupLayout(PDFView pdfView) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(pdfView.swipeVertical ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_BOTTOM);
        pdfView.addView(this, params);
        this.pdfView = pdfView;
    }

    public void destroyLayout() {
        pdfView.removeView(this);
    }

    /**
     * position runs from 0 (start of the document) to 1 (its end). The handle shows for a second
     * after the last move.
     */
    public void setScroll(float position) {
        if (pdfView.swipeVertical) {
            setTranslationY(position * (pdfView.getHeight() - getHeight()));
        } else {
            setTranslationX(position * (pdfView.getWidth() - getWidth()));
        }
        setVisibility(VISIBLE);
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, 1000);
    }

    public void setPageNum(int pageNum) {
        setText(String.valueOf(pageNum));
    }

    public void hide() {
        setVisibility(INVISIBLE);
    }
}
