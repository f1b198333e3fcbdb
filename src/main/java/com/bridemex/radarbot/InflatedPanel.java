package com.bridemex.radarbot;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bridemex.radarbot.map.MapItem;

/**
 * A panel tied to a MapItem. Its view is inflated once, on first use, and reused on every later
 * attach.
 */
public abstract class InflatedPanel
{
    private final MapItem host;
    private ViewGroup container;
    private View view;

    public InflatedPanel(MapItem host)
    {
        this.host = host;
    }

    void attachTo(ViewGroup container) {
        this.container = container;
        container.addView(getInfoWindowAdapter());
    }

    /**
     * Does nothing when not attached. The inflated view is kept for a later attachTo.
     */
    void getSnippet() {
        if (container != null) {
            container.removeView(getInfoWindowAdapter());
            container = null;
        }
    }

    /**
     * Returns null while detached.
     */
    public Context isClickable() {
        return container != null ? container.getContext(): null;
    }

    public MapItem getAnchor() {
        return host;
    }

    /**
     * The first call needs attachTo to have set a container, because inflation uses its context.
     */
    public final View getInfoWindowAdapter() {
        if (view == null) {
            view = createView(LayoutInflater.from(container.getContext()), container);
            onViewCreated(view);
        }
        return view;
    }

    protected abstract View createView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup);

    protected abstract void onViewCreated( View view );
}
