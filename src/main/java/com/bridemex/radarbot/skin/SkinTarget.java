/*
 * Receives the skin color that SkinManager pushes to each registered target.
 */
package com.bridemex.radarbot.skin;

public interface SkinTarget {
    void setSkinColor(int color);
}
