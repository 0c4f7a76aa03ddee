/*
 * Three output kinds, each carrying a fixed integer code: 0, 1, 2.
 */
package app.pdf;

public enum OutputFormat {

	IMG (0),
	CIMG (1),
	PDF (2);

    public final int code;

    OutputFormat(int code) {
        this.code = code;
    }

}
