/*
 * Base class for the sign-in methods. It keeps the context and a weakly held listener, and its
 * notify methods forward to that listener, doing nothing when none is set or it was collected. The
 * default intent and activity-result hooks return false, meaning the input was not handled.
 */
package com.bridemex.radarbot.user;

import android.content.Context;
import android.content.Intent;

import java.lang.ref.WeakReference;

public abstract class LoginHandler
{
    /**
     * Held weakly so a handler does not keep its activity alive.
     */
    private WeakReference<LoginListener> listener;
    final Context context;

    public LoginHandler(Context context) {
        this.context = context;
    }

    private LoginListener getListener() {
        return listener != null ? listener.get() : null;
    }

    abstract public void startLogin();

    @Override
    protected void finalize() throws Throwable
    {
        listener = null;
        super.finalize();
    }

    protected void notifyCancel()
    {
        LoginListener l = getListener();
        if (l != null) l.onCancel();
    }

    /**
     * Resolves both string resources through the stored context before notifying.
     */
    protected void showErrorRes(int code, int titleRes, int messageRes) {
        notifyError(code, context.getString(titleRes), context.getString(messageRes));
    }

    protected void notifyError(int code, String title, String message)
    {
        LoginListener l = getListener();
        if (l != null) l.onLoginError(code, title, message);
    }

    protected void notifyLogin(UserAccount account)
    {
        LoginListener l = getListener();
        if (l != null) l.onLogin(account);
    }

    public void setListener(LoginListener listener)
    {
        this.listener = new WeakReference<>(listener);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    public boolean handleIntent(Intent intent) { return false; }
}
