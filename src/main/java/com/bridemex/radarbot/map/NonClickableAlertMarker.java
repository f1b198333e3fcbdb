/*
 * Alert marker anchored at the bottom edge of its icon that reports itself as not clickable;
 * everything else comes from AlertMarkerItem.
 */
package com.bridemex.radarbot.map;

import com.bridemex.radarbot.alert.Alert;

public class NonClickableAlertMarker extends AlertMarkerItem {
    public NonClickableAlertMarker(Alert alert) {
        super(alert);
    }

    @Override
    public float[] getAnchor() {
        return BOTTOM_ANCHOR;
    }

    @Override
    public boolean isClickable() {
        return false;
    }
}
