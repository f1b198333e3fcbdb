/*
 * View helpers for converting coordinates between views, finding the lifecycle owner behind a
 * view's context, and enabling or disabling a whole view tree.
 */
package com.renroren.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

public class ViewUtils {

    public static Point offsetBetweenViews(android.graphics.Point point, View fromView, View toView) {
        int[] fromViewLocation = new int[2];
        fromView.getLocationOnScreen(fromViewLocation);

        int[] toViewLocation = new int[2];
        toView.getLocationOnScreen(toViewLocation);

        // Converts a point in fromView's coordinates to toView's through their screen positions.
        // With from at (100, 200), to at (40, 50) and point (10, 10), the result is (70, 160).
        int x = fromViewLocation[0] - toViewLocation[0] + point.x;
        int y = fromViewLocation[1] - toViewLocation[1] + point.y;
        return new android.graphics.Point(x, y);
    }

    public static Lifecycle getLifecycle(View view) {
        LifecycleOwner lifecycleOwner = findLifecycleOwner(view);
        return lifecycleOwner != null ? lifecycleOwner.getLifecycle() : null;
    }

    public static LifecycleOwner findLifecycleOwner(View view) {
        if (view != null) {
            Context ctx = view.getContext();

            // Unwraps ContextWrapper layers until a LifecycleOwner such as a ComponentActivity
            // turns up. A context that is neither, or a null view, gives null.
            while (!(ctx instanceof LifecycleOwner) && ctx instanceof ContextWrapper) {
                ctx = ((ContextWrapper) ctx).getBaseContext();
            }

            if (ctx instanceof LifecycleOwner) {
                return (LifecycleOwner) ctx;
            }
        }

        return null;
    }

    /**
     * Applies the flag depth-first to the view and every descendant.
     */
    public static void setEnabledRecursive(View view, boolean enabled) {
        view.setEnabled(enabled);

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); ++i) {
                setEnabledRecursive(vg.getChildAt(i), enabled);
            }
        }
    }
}
