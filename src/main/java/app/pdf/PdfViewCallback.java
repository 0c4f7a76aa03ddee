package app.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import app.scan.callback.ResultHandle;

import com.garsano.reader_scanner.PdfViewActivity;

/**
 * PDFView's draw listener: paints the activity's overlay on the page shown. The annotations come
 * from drawAnnotations on a layer of the base page size, stretched over the page; then the selected
 * text, the search hits and the annotation picked for removal. A selection dragged since the last
 * draw first marks the text boxes it touches.
 */
public class PdfViewCallback implements ResultHandle {

    public final PdfViewActivity activity;
    public final Paint paint = new Paint();
    public Bitmap layer;
    public PointF markedStart, markedEnd;

    public PdfViewCallback(PdfViewActivity activity) {
        this.activity = activity;
        paint.setFilterBitmap(true);
    }

    @Override
    public void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage) {
        float scaleX = pageWidth / activity.pageBaseWidth;
        float scaleY = pageHeight / activity.pageBaseHeight;
        if (activity.selectMode && activity.selectionStart != null && activity.selectionEnd != null && (activity.selectionStart != markedStart || activity.selectionEnd != markedEnd)) {
            markedStart = activity.selectionStart;
            markedEnd = activity.selectionEnd;
            RectF selection = new RectF(Math.min(markedStart.x, markedEnd.x), Math.min(markedStart.y, markedEnd.y),
                    Math.max(markedStart.x, markedEnd.x), Math.max(markedStart.y, markedEnd.y));
            for (ShapeSettings box : activity.textBoxes) {
                if (box.page == displayedPage + 1 && !box.consumed)
                    box.selected = RectF.intersects(selection, box.bounds);
            }
        }
        if (activity.pdfDocument != null) {
            int width = (int) activity.pageBaseWidth;
            int height = (int) activity.pageBaseHeight;
            if (layer == null || layer.getWidth() != width || layer.getHeight() != height)
                layer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            layer.eraseColor(Color.TRANSPARENT);
            activity.drawAnnotations(layer);
            paint.setAlpha(255);
            canvas.drawBitmap(layer, null, new RectF(0, 0, pageWidth, pageHeight), paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (ShapeSettings box : activity.textBoxes) {
            if (box.selected && !box.consumed && box.page == displayedPage + 1) {
                paint.setColor(box.color);
                paint.setAlpha(80);
                canvas.drawRect(box.bounds.left * scaleX, box.bounds.top * scaleY, box.bounds.right * scaleX, box.bounds.bottom * scaleY, paint);
            }
        }
        // hits are fractions of the page size, y counted up from the bottom as in the PDF
        paint.setColor(0x66FFD600);
        for (TextChunk hit : activity.textSegments) {
            if (hit.pageIndex == displayedPage + 1)
                canvas.drawRect(hit.rect.getLeft() * pageWidth, (1 - hit.rect.getTop()) * pageHeight,
                        hit.rect.getRight() * pageWidth, (1 - hit.rect.getBottom()) * pageHeight, paint);
        }
        MarkerItem picked = activity.selectedAnnot;
        if (picked != null && picked.bounds != null && picked.pageIndex == displayedPage) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            paint.setColor(0xFF2196F3);
            canvas.drawRect(picked.bounds.left * scaleX, picked.bounds.top * scaleY, picked.bounds.right * scaleX, picked.bounds.bottom * scaleY, paint);
        }
    }
}
