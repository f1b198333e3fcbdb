/*
 * Final class with no members, usable only as a type.
 */
package app.transport;

public final class Marker {
}
