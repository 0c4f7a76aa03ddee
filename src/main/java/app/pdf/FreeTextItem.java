package app.pdf;

import android.graphics.Color;

public class FreeTextItem extends PageBounds {
    public String text;
    /**
     * Loaded from assets by the save task when the item is written.
     */
    public String fontFile = "Calibri.ttf";
    public int pageIndex;
    public int color;
    public int borderColor;
    public boolean pending;
    public FreeTextItem(String text) {
        this.text = text;
        pending = false;
        color = Color.parseColor("#7E57C2");
        // The border starts out matching the text color.
        borderColor = color;
    }
}
