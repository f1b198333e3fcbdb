/*
 * Adjusts and combines packed 32-bit Android color ints, treating the top byte as alpha.
 */
package com.renroren.util;

import android.graphics.Color;

public class ColorUtils {

    public static int adjustBrightness(final int color, float brightness) {
        return adjustColor(color, brightness, 1f);
    }

    public static int adjustColor(final int color, float brightness, float alpha) {
        int result = color;

        // Adjust brightness
        if (brightness != 1f) {
            float hsv[] = new float[3];
            Color.colorToHSV(color, hsv);
            // Scales the HSV value; for example, brightness 0.5 turns V 0.8 into 0.4. HSVToColor
            // then rebuilds the color fully opaque, so the input alpha is replaced by 255.
            hsv[2] *= brightness;

            result = Color.HSVToColor(hsv);
        }

        // Adjust alpha
        if (alpha != 1f) {
            // Scales the top byte without clamping. 255 * 0.5 gives 127 (0x7F), while a factor of
            // 2 gives 510, and the bits above the byte fall off.
            result = (result & 0x00ffffff) | (((int)((result >>> 24) * alpha)) << 24);
        }

        return result;
    }


    public static int blendColors(final int rgba1, final int rgba2) {
        long pixel1 = rgba1;
        long pixel2 = rgba2;

        // Multiplies matching channels as c1 * c2 / 255, using longs so that the shifted products
        // fit. For example, red 0x80 with red 0xFF stays 0x80; opaque white leaves the other color
        // unchanged and black gives black.
        long alpha = (((pixel1 >>> 24) & 0xFFL) * ((pixel2 >>> 24) & 0xFFL) / 0xFFL) << 24;
        long red = ((pixel1 & 0xFF0000L) * (pixel2 & 0xFF0000L) / 0xFF0000L) & 0xFF0000L;
        long green = ((pixel1 & 0xFF00L) * (pixel2 & 0xFF00L) / 0xFF00L) & 0xFF00L;
        long blue = ((pixel1 & 0xFFL) * (pixel2 & 0xFFL) / 0xFFL) & 0xFFL;

        return (int) (alpha | red | green | blue);
    }
}
