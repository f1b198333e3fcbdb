package com.renroren.util;

import android.content.Context;

/**
 * Conversions between display units.
 */
public class DisplayUtils {

    /**
     * Density-independent pixels to pixels, e.g. 13 dp on a 2.0 density screen gives 26.
     */
    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
