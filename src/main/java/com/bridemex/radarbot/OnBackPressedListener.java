/*
 * Lets a component react to a back press and return a boolean result.
 */
package com.bridemex.radarbot;

public interface OnBackPressedListener {
    boolean onBackPressed();
}
