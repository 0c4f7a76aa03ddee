/*
 * Numbers the three text-markup kinds; SaveAnnotationsTask compares each value with a state's
 * markupType.
 */
package app.pdf;

public enum MarkupType {
    HIGHLIGHT(0),
    STRIKETRHOUGH(1),
    UNDERLINE(2);

    public final int value;
    private MarkupType(int value) {
        this.value = value;
    }
}
