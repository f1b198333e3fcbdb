/*
 * Code that gets a context from wrap and fetches its window manager through getApplicationContext
 * has its addView calls routed through HookedWindowManager. Each getApplicationContext call builds
 * a new OverlayContext, and each WINDOW_SERVICE lookup on it builds a new HookedWindowManager
 * around the real manager. Other services and all other WindowManager methods pass straight
 * through. getSystemService on the wrapper itself is not overridden and returns the unwrapped
 * manager.
 */
package com.renroren.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

/**
 * This class hooks getSystemService(String) of the application context it hands out so that the
 * WindowManager.addView(view, params) method will be wrapped in try-catch block. A
 * WindowManager.BadTokenException thrown by addView is logged and passed to the handler instead
 * of crashing.
 */


public class WindowContextWrapper extends ContextWrapper
{
    /**
     * Consulted only when addView catches BadTokenException; while it is null, the exception is
     * just logged.
     */
    private BadTokenHandler badTokenHandler;

    public WindowContextWrapper(Context context) {
        super(context);
    }

    public static Context wrap(Context context) {
        // Returns an existing wrapper as is, so repeated wrap calls do not nest wrappers.
        if (!(context instanceof WindowContextWrapper)) {
            return new WindowContextWrapper(context);
        } else {
            return context;
        }
    }

    @Override
    public Context getApplicationContext() {
        return new OverlayContext(super.getApplicationContext());
    }

    private final class OverlayContext extends ContextWrapper {
        private OverlayContext(Context base) {
            super(base);
        }

        @Override
        public Object getSystemService(String name) {
            if (WINDOW_SERVICE.equals(name)) {
                return new HookedWindowManager((WindowManager)super.getSystemService(name));
            } else {
                return super.getSystemService(name);
            }
        }
    }

    private final class HookedWindowManager implements WindowManager
    {
        private final WindowManager delegate;

        private HookedWindowManager(WindowManager delegate) {
            this.delegate = delegate;
        }

        @Override
        public Display getDefaultDisplay() {
            return this.delegate.getDefaultDisplay();
        }

        @Override
        public void requestAppKeyboardShortcuts(KeyboardShortcutsReceiver receiver, int deviceId) {
            this.delegate.requestAppKeyboardShortcuts(receiver, deviceId);
        }

        @Override
        public android.graphics.Region getCurrentImeTouchRegion() {
            return this.delegate.getCurrentImeTouchRegion();
        }

        @Override
        public void updateViewLayout(View view, ViewGroup.LayoutParams params) {
            this.delegate.updateViewLayout(view, params);
        }

        @Override
        public void removeViewImmediate(View view) {
            this.delegate.removeViewImmediate(view);
        }

        @Override
        public void removeView(View view) {
            this.delegate.removeView(view);
        }

        @Override
        public void addView(View view, ViewGroup.LayoutParams params) {
            // Every call logs at debug level before delegating. A BadTokenException, thrown when
            // the window's token is invalid, is logged at info level and handed to
            // badTokenHandler. Any other Throwable, errors included, is logged and swallowed, so
            // the caller cannot tell whether the view was added.
            try {
                Logger.logVerbose("WindowManagerWrapper", "WindowManager's addView(view, params) has been hooked.");
                this.delegate.addView(view, params);
            } catch (WindowManager.BadTokenException e) {
                Logger.logInfo("WindowManagerWrapper", e.getMessage());

                if (badTokenHandler != null) {
                    badTokenHandler.onBadToken(view);
                }
            } catch (Throwable e) {
                Logger.logError("WindowManagerWrapper", "[addView]", e);
            }
        }
    }

    public interface BadTokenHandler {
        void onBadToken(View view);
    }
}
