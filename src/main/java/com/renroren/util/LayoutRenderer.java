package com.renroren.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Draws a layout into a bitmap without showing it.
 */
public class LayoutRenderer {

    /**
     * Inflates the layout, lets the binder fill it, lays it out at exactly width x height pixels
     * and draws it into a new ARGB bitmap.
     */
    public static Bitmap renderBitmap(Context context, int layoutRes, int width, int height, ViewBinder binder) {
        View view = LayoutInflater.from(context).inflate(layoutRes, null);
        if (binder != null) {
            binder.bindView(view);
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
