package app.pdf.common;

/**
 * The operations a list entry can run. value is the code handed to the activity's operation
 * handler, which compares it with these values.
 */
public enum PdfAction {
    COPY(0),
    NCOPY(1),
    SPLIT(2),
    ARRPAGES(3),
    EXTRACT(4),
    ENCRYPT(5),
    COMPRESS(6);

    public final int value;
    private PdfAction(int value) {
        this.value = value;
    }
}
