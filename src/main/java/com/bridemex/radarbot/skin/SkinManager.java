/*
 * Process-wide singleton that holds the current skin color and a weakly held list of targets.
 * setColor pushes the color to every live target, and register gives a new target the current
 * color at once. A target that is also a View is added back on attach and removed on detach
 * through one shared listener. Every access to the list happens inside lock.
 */
package com.bridemex.radarbot.skin;

import android.view.View;

import com.renroren.util.WeakList;

import java.util.HashMap;

public class SkinManager {

    private int skinColor;

    private final Object lock = new Object();
    private WeakList<SkinTarget> views = new WeakList<>();
    private HashMap<View, Integer> viewsExceptions = new HashMap<>();

    private static SkinManager instance = null;

    private SkinManager() {
        // Registered targets receive this value until the first setColor call.
        skinColor = -1;
    }

    public static SkinManager getInstance() {
        if (instance == null) {
            instance = new SkinManager();
        }

        return instance;
    }

    private void applySkinToViews() {

        synchronized (lock) {

            // Cleared weak entries are skipped during the pass and purged once after it, so
            // indices stay valid while iterating. The pass runs from the end, so a target that
            // unregisters itself leaves the indices still to come unchanged.
            boolean obj_destroyed = false;
            for (int i = views.size() - 1; i >= 0; --i) {
                SkinTarget st = views.get(i);
                if (st != null) {
                    st.setSkinColor(skinColor);
                } else {
                    obj_destroyed = true;
                }
            }

            if (obj_destroyed) {
                views.purgeCleared();
            }
        }
    }

    private View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
            synchronized (lock) {
                // The cast holds because this listener is only added to targets that are also
                // Views; the contains check stops duplicates when register has already added it.
                if (!views.contains((SkinTarget)view)) {
                    views.add((SkinTarget)view);
                }
            }
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            synchronized (lock) {
                // The listener stays attached after a detach, so when the view is attached again
                // it is added back.
                views.remove((SkinTarget)view);
            }
        }
    };

    public void register(SkinTarget target) {

        synchronized (lock) {
            if (!views.contains(target)) {
                views.add(target);
                if (target instanceof View) {
                    ((View)target).addOnAttachStateChangeListener(attachListener);
                }
                // Applied under the lock, so a new target never misses a color change made while
                // it registers.
                target.setSkinColor(skinColor);
            }
        }
    }

    public void unregister(SkinTarget view) {

        synchronized (lock) {
            views.remove(view);
            if (view instanceof View) {
                ((View) view).removeOnAttachStateChangeListener(attachListener);
            }
        }
    }

    public void setColor(int color, boolean force) {
        // A repeated color is skipped unless force is true; for example, setColor(c, false) twice
        // applies c only once.
        if (color != skinColor || force) {
            skinColor = color;
            applySkinToViews();
        }
    }
}
