/*
 * Holds one free-text box's text, font asset name, page and colors; SaveAnnotationsTask writes it
 * only while isNew is true, and isNew starts false here.
 */
package app.pdf;

import android.graphics.Color;

public class FreeTextItem extends PageBounds {
    public String text;
    public String fontName = "Calibri.ttf";
    public int page;
    public int color;
    public int fillColor;
    public boolean isNew;
    public FreeTextItem(String text) {
        this.text = text;
        isNew = false;
        color = Color.parseColor("#7E57C2");
        // The fill starts out matching the text color.
        fillColor = color;
    }
}
