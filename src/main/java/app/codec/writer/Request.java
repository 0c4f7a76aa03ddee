package app.codec.writer;

/**
 * The value type PrimaryWriter encodes.
 */
public final class Request {
}
