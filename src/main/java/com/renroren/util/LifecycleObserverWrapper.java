/*
 * Turns lifecycle annotations into plain calls on a callbacks object. ON_CREATE, ON_RESUME,
 * ON_PAUSE and ON_DESTROY each invoke the matching method ending in 2, and other events are not
 * forwarded. onDestroy2 throws unless overridden, so any callbacks object whose wrapper can see
 * ON_DESTROY must replace it.
 */
package com.renroren.util;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public class LifecycleObserverWrapper implements LifecycleObserver
{
    private final LifecycleCallbacks callbacks;

    public LifecycleObserverWrapper(LifecycleCallbacks callbacks)
    {
        this.callbacks = callbacks;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() { callbacks.onCreate2(); }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() { callbacks.onDestroy2(); }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() { callbacks.onResume2(); }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() { callbacks.onPause2(); }

    public static class LifecycleCallbacks
    {
        public void onCreate2() { }

        // Subclasses are expected to override this.
        public void onDestroy2() { throw null; }

        public void onResume2() { }

        public void onPause2() { }
    }
}
