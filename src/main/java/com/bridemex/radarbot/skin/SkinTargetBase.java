/*
 * Adapter that holds its target only weakly, so being registered with SkinManager does not keep
 * the target alive. When the target is a View, attaching and detaching it register and unregister
 * this adapter. After the target has been collected, the next setSkinColor removes the adapter
 * from SkinManager instead of applying the color.
 */
package com.bridemex.radarbot.skin;

import android.view.View;

import java.lang.ref.WeakReference;

public abstract class SkinTargetBase<T> implements SkinTarget {

    private final WeakReference<T> targetRef;

    public SkinTargetBase(T target) {
        // Subclasses reach the target only through getTarget, which returns null once it is
        // collected.
        targetRef = new WeakReference<>(target);
        if (target instanceof View) {
            ((View)target).addOnAttachStateChangeListener(attachListener);
        }
    }

    protected T getTarget() {
        return targetRef.get();
    }

    @Override
    protected void finalize() throws Throwable {
        T target = getTarget();
        if (target instanceof View) {
            ((View) target).removeOnAttachStateChangeListener(attachListener);
        }
        super.finalize();
    }

    @Override
    public void setSkinColor(int color) {
        T target = getTarget();
        if (target != null) {
            applySkinColor(color, target);
        } else {
            // Self-removal can happen during SkinManager's backwards pass over its targets.
            SkinManager.getInstance().unregister(this);
        }
    }

    protected abstract void applySkinColor(int color, T target);

    private final View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
            SkinManager.getInstance().register(SkinTargetBase.this);
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            SkinManager.getInstance().unregister(SkinTargetBase.this);
        }
    };

}
