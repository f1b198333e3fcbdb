package com.renroren.util;

import android.view.View;

/**
 * Fills an inflated view before it is measured and drawn.
 */
public interface ViewBinder {
    void bindView(View view);
}
