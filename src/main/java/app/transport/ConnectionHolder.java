/*
 * Holds one package-visible field, delegate, and declares no methods.
 */
package app.transport;

public final class ConnectionHolder {
    com.squareup.okhttp.internal.a delegate;
}
