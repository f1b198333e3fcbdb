/*
 * Drives email sign-in for a login screen: startLogin and confirmation deep links both open
 * EmailLoginActivity, and the outcome comes back as a local broadcast with action
 * "EmailLoginMessage" rather than through handleActivityResult. The receiver is registered in
 * onCreate and removed in onDestroy. When the context is a LifecycleOwner these follow its
 * lifecycle; otherwise registration happens in the constructor and removal in finalize. The
 * "resultCode" extra of each broadcast becomes either a UserAccount or an error message for the
 * listener.
 */
package com.bridemex.radarbot.user;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridemex.radarbot.R;
import com.bridemex.radarbot.deeplink.DeepLink;

public class EmailLogin extends LoginHandler implements LifecycleObserver
{
    /**
     * Result codes match those EmailLoginActivity broadcasts: Activity.RESULT_OK with an "email"
     * extra, 2 for an expired link and 3 for a mismatched one.
     */
    private final BroadcastReceiver resultReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing extra defaults to 1, which no case matches, so it lands in the default
            // error branch.
            int resultCode = intent.getIntExtra("resultCode", 1);
            switch (resultCode)
            {
                case Activity.RESULT_OK:
                    UserAccount account = buildAccount(intent);
                    if (account != null) {
                        notifyLogin(account);
                    } else {
                        showErrorRes(-1, R.string.error, R.string.mail_not_found);
                    }
                    break;

                case 2: // expired
                    showErrorRes(-1, R.string.register_err_linkcaducado_title, R.string.register_err_linkcaducado_text);
                    break;

                case 3: // invalid
                    showErrorRes(-1, R.string.register_err_link_invalid_title, R.string.register_err_link_invalid_text);
                    break;

                default: // error
                    showErrorRes(-1, R.string.error, R.string.mail_not_found);
                    break;
            }
        }
    };

    public EmailLogin(Context context)
    {
        super(context);
        // Adding the observer to an owner that is already created still delivers ON_CREATE, so the
        // receiver is registered in both cases.
        if (context instanceof LifecycleOwner) {
            ((LifecycleOwner)context).getLifecycle().addObserver(this);
        } else {
            onCreate();
        }
    }

    /**
     * Returns null when the intent carries no "email", and the RESULT_OK branch then reports
     * mail-not-found.
     */
    private static UserAccount buildAccount(Intent intent)
    {
        String email = intent != null ? intent.getStringExtra("email") : null;
        if (email == null) return null;

        UserAccount account = new UserAccount();
        account.put("account_type", "e");
        account.put("email", email);
        return account;
    }

    @Override
    public boolean handleIntent(Intent intent)
    {
        DeepLink dlink = new DeepLink(intent);
        // Forwards the link's data URI unchanged so EmailLoginActivity can read its parameters;
        // returning true stops LoginActivity from offering the intent to later handlers.
        if (dlink.matchesPath("confirmregister"))
        {
            // The context must be an Activity, both here and in startLogin, or the cast fails.
            Intent nextIntent = new Intent(context, EmailLoginActivity.class).setData(intent.getData());
            ((Activity)context).startActivityForResult(nextIntent, 14865);
            return true;
        }
        return false;
    }

    @Override
    protected void finalize() throws Throwable
    {
        if (!(context instanceof LifecycleOwner)) {
            onDestroy();
        }
        super.finalize();
    }

    @Override
    public void startLogin()
    {
        Intent intent = new Intent(context, EmailLoginActivity.class);
        ((Activity)context).startActivityForResult(intent, 14865);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate()
    {
        LocalBroadcastManager.getInstance(context).registerReceiver(resultReceiver, new IntentFilter("EmailLoginMessage"));
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy()
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(resultReceiver);
    }
}
