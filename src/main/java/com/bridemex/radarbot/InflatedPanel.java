/*
 * A view panel tied to a MapItem that inflates its view lazily, the first time getView is called.
 * attachTo must store the container before that first call, because inflation takes its context
 * and parent from the container. After that, the same view instance is reused across detach and
 * reattach.
 */
package com.bridemex.radarbot;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bridemex.radarbot.map.MapItem;

public abstract class InflatedPanel
{
    private final MapItem host;
    private ViewGroup container;
    private View view;

    public InflatedPanel(MapItem host)
    {
        this.host = host;
    }

    /**
     * The container is stored before getView runs, since the first inflation reads it.
     */
    void attachTo(ViewGroup container) {
        this.container = container;
        container.addView(getView());
    }

    /**
     * Does nothing if the panel is not attached. Clearing the container makes getContext return
     * null until the panel is attached again.
     */
    void detach() {
        if (container != null) {
            container.removeView(getView());
            container = null;
        }
    }

    public Context getContext() {
        return container != null ? container.getContext(): null;
    }

    /**
     * The handler of the main thread, for posting work to the panel's views.
     */
    public Handler getHandler() {
        return new Handler(Looper.getMainLooper());
    }

    public MapItem getAnchor() {
        return host;
    }

    public final View getView() {
        // Inflation and the onViewCreated hook both run only once; later calls return the cached
        // view.
        if (view == null) {
            view = createView(LayoutInflater.from(container.getContext()), container);
            onViewCreated(view);
        }
        return view;
    }

    protected abstract View createView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup);

    protected abstract void onViewCreated( View view );
}
