package app.pdf;

/**
 * pageIndex counts from zero; the save task adds one to look the page up.
 */
public class MarkerItem extends PageBounds {
    public int pageIndex = 0;
    public int kind = 0;
    public boolean selected = false;
    public int order = 0;
}
