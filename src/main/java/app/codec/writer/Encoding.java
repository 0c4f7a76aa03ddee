package app.codec.writer;

/**
 * How a tagged integer field is written.
 */
public enum Encoding {
    DEFAULT
}
