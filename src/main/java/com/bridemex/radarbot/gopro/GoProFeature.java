/*
 * Plain data holder for one feature entry; isIncluded reports whether the lowest bit of flags is
 * set.
 */
package com.bridemex.radarbot.gopro;

import androidx.annotation.DrawableRes;

public class GoProFeature {

    byte flags;
    String title;
    String subtitle;
    String description;
    @DrawableRes
    int iconRes;
    int videoRes;
    String key;

    public String getTitle() {
        return title;
    }

    public boolean isIncluded() {
        return (flags & 1) != 0;
    }

}
