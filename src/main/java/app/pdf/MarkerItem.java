/*
 * Records a marked area's page, list position, removal flag and type code; SaveAnnotationsTask
 * matches its pdfRect against page annotations.
 */
package app.pdf;

public class MarkerItem extends PageBounds {
    public int pageIndex = 0;
    public int listIndex = 0;
    public boolean removed = false;
    public int typeCode = 0;
}
