package app.pdf;

/**
 * A rectangle drawn on the page in rectangle mode. left/top/right/bottom are in the base page
 * space; the percent fields are the same edges as percentages of the base size, which the save
 * task turns into PDF coordinates. page counts from zero.
 */
public class PendingShape {
    public float left;
    public float top;
    public float right;
    public float bottom;
    public float leftPercent;
    public float topPercent;
    public float rightPercent;
    public float bottomPercent;
    public int page;
    public int color;
    public int strokeWidth;
    public int opacity;
    public boolean saved = false;
    public String label;

    public PendingShape(float left, float top, float bottom, float right, int page, String label) {
        this.left = left;
        this.top = top;
        this.bottom = bottom;
        this.right = right;
        this.page = page;
        this.label = label;
    }
}
