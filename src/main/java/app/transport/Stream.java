package app.transport;

/**
 * A stream handed to {@link StreamHandler#onStream}.
 */
public final class Stream {
}
