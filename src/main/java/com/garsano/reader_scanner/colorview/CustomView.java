/*
 * A touch-driven color picker view. Each touch inside the view records the position, moves a
 * cursor and optional vertical and horizontal bars to it, and reads the selected color from the
 * maskBitmap pixel under the finger. onDraw later draws that state, but only where the mask pixel
 * is nonzero. onTouchEvent and onDraw share their state only through the public fields, and both
 * do nothing until maskBitmap and cursorBitmap are set. When a selection listener is present, each
 * touch position is also copied into the PDF activity that listener points to.
 */
package com.garsano.reader_scanner.colorview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.pdf.ColorSelectionListener;
import app.scanner.view.CustomViewLayoutListener;
import app.scanner.view.TouchTarget;
import app.scanner.view.ViewEventListener;

import com.garsano.reader_scanner.PdfViewActivity;
import com.garsano.reader_scanner.R;

public class CustomView extends View{

    /**
     * Both bars are off unless the XML attributes turn them on; when on, each is a strokeSize-wide
     * band through the touch point.
     */
    public boolean horizontalEnabled = false;
    public boolean verticalEnabled=false;
    /**
     * Last touch position in view pixels, written by onTouchEvent and read by onDraw, which also
     * uses it to sample maskBitmap.
     */
    public int touchX;
    public int touchY;
    /**
     * Top-left corner for cursorBitmap, chosen so the bitmap is centered on the touch point, e.g.
     * a 60-pixel-wide cursor touched at x = 100 gets thumbLeft 70.
     */
    public int thumbTop;
    public int thumbLeft;
    public int vLeft;
    public int vRight;
    public int vTop;
    public int vBottom;
    public int hLeft;
    public int hTop;
    public int hRight;
    public int hBottom;
    public int strokeSize;
    public int color;
    public int backgroundResId;
    public int cursorResId;
    /**
     * Radius of the disc drawn in the selected color; a white circle ringWidth larger goes beneath
     * it, so 30 and 10 leave a 10-pixel white ring.
     */
    public int radius=30;
    public int ringWidth = 10;
    /**
     * ARGB value of the mask pixel under the last touch that fell inside the mask; touches outside
     * the mask leave it unchanged.
     */
    public int colorSelected;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Bitmap maskBitmap;
    public Bitmap cursorBitmap;
    /**
     * When set, this must be a ColorSelectionListener, because onTouchEvent casts it to reach its
     * activity.
     */
    public ViewEventListener selectionListener;
    public TouchTarget dragListener;

    public CustomView(Context context,  AttributeSet attrs){
        super(context, attrs);
        // listen for layout changes of the view
        getViewTreeObserver().addOnGlobalLayoutListener(
                new CustomViewLayoutListener(this)
        );

        //obtain custom attributes from view
        if(attrs!=null) {
            // The indexes passed to the getters below are positions within R.styleable.customview,
            // named by its customview_ constants.
            final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.customview);
            // Each getter falls back to its default when the attribute is absent, e.g. black bars
            // and a 30-pixel stroke and radius.
            horizontalEnabled = a.getBoolean(R.styleable.customview_cvHorizontalBar, false);
            verticalEnabled = a.getBoolean(R.styleable.customview_cvVerticalBar, false);
            color = a.getColor(R.styleable.customview_cvColor, Color.BLACK);
            int cursorSize = a.getDimensionPixelSize(R.styleable.customview_cvCursorSize, 130);
            strokeSize = a.getDimensionPixelSize(R.styleable.customview_cvStrokeSize, 30);
            radius = a.getDimensionPixelSize(R.styleable.customview_cvRadius, 30);
            cursorResId = a.getResourceId(R.styleable.customview_cvCursor, R.drawable.cursor);
            backgroundResId = a.getResourceId(R.styleable.customview_cvBackground, R.drawable.circlecolor);

            setBackgroundResource(backgroundResId);

            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);

            // Releases the TypedArray once every value has been read; it must not be used after
            // this.
            a.recycle();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        touchX = (int)event.getX();
        touchY = (int)event.getY();
        // Rejects touches outside the view or before both bitmaps exist. Returning false leaves
        // the event unconsumed, so after a rejected DOWN the view receives no more events from
        // that gesture.
        if(touchX > this.getWidth() ||  touchY > this.getHeight()|| touchX < 0 ||  touchY < 0 || maskBitmap==null||cursorBitmap==null){
            return false;
        }
        // Bars are rebuilt from the raw touch point, e.g. x = 100 with a 30-pixel stroke gives
        // vLeft 85 and vRight 115.
        if(verticalEnabled) {
            //update coordinates of vertical rect
            updateVerticalRect(touchX);
        }
        if(horizontalEnabled) {
            //update coordinates of horizontal rect
            updateHorizontalRect(touchY);
        }
        //update coordinates of thumb
        thumbLeft = touchX - cursorBitmap.getWidth()/2;
        thumbTop = touchY - cursorBitmap.getHeight()/2;
        // Samples only strictly inside the mask bounds, because getPixel throws for coordinates
        // outside the bitmap.
        if(touchX>0 && touchY>0 && touchX<maskBitmap.getWidth() && touchY<maskBitmap.getHeight())
            colorSelected = maskBitmap.getPixel(touchX,touchY);
        if(selectionListener!=null) {
            // hand the touch location over to the PDF screen
            PdfViewActivity activity = ((ColorSelectionListener) selectionListener).activity;
            activity.colorTouchX = touchX;
            activity.colorTouchY = touchY;
        }
        // Schedules onDraw so the new cursor, bars and color appear.
        invalidate();

        return true;
    }

    /**
     * A full-width band, strokeSize tall and centered on y; integer division rounds odd sizes
     * down, e.g. 31 gives y-15 to y+15.
     */
    public final void updateHorizontalRect(float y){
        hLeft = 0;
        hTop = (int) y - strokeSize/2;
        hRight = getWidth();
        hBottom = (int) y + strokeSize/2;

    }

    /**
     * Vertical counterpart of updateHorizontalRect, spanning the full height.
     */
    public final void updateVerticalRect(float x){
        vLeft = (int) x - strokeSize/2;
        vTop = 0;
        vRight = (int) x + strokeSize/2;
        vBottom = getHeight();

    }

    /**
     *@return int having color code of color selected
     */
    public int getColorSelected(){
        return colorSelected;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(cursorBitmap==null || maskBitmap ==null)
            return;
        if(touchX>0 && touchY>0 && touchX<maskBitmap.getWidth()&&touchY<maskBitmap.getHeight()){
            // A mask pixel of 0 (fully transparent black) suppresses all drawing, so such touches
            // show only the background.
            if(maskBitmap.getPixel(touchX,touchY)!=0) {
                paint.setColor(color);
                paint.setStyle(Paint.Style.FILL);

                // Bars use the configured color and are drawn first, so the cursor and circles
                // paint over them.
                if(verticalEnabled)
                    canvas.drawRect(vLeft,vTop,vRight,vBottom, paint);
                if (horizontalEnabled)
                    canvas.drawRect(hLeft,hTop,hRight, hBottom, paint);

                paint.setColor(Color.WHITE);
                paint.setTextSize(50f);

                //Draw cursor at touch location
                canvas.drawBitmap(cursorBitmap,thumbLeft,thumbTop,null);
                //Draw outer ring around the touch location
                canvas.drawCircle(touchX,touchY,radius+ringWidth,paint);

                // The disc is drawn last over the white circle of radius+ringWidth, so only a ring
                // of white stays visible.
                paint.setColor(getColorSelected());
                canvas.drawCircle(touchX,touchY,radius,paint);
            }
        }
    }

}
