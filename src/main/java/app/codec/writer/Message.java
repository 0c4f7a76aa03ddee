package app.codec.writer;

/**
 * The value type SecondaryWriter encodes.
 */
public final class Message {
}
