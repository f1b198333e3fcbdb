/*
 * Holds a package-visible connection field and one package-private stream callback.
 */
package app.transport;

public class StreamHandler {
    com.squareup.okhttp.internal.d.a connection;

    void onStream(Stream stream, boolean backpressureMore) {
        throw null;
    }
}
