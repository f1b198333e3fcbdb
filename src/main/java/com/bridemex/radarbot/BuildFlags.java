/*
 * Compile-time flags, both false here; logging follows the debug flag.
 */
package com.bridemex.radarbot;

public final class BuildFlags {
    public static final boolean DEBUG_BUILD = Boolean.parseBoolean("false");
    public static final boolean TEST_BUILD = Boolean.parseBoolean("false");

    public static final boolean LOG_ENABLED = DEBUG_BUILD;
}
