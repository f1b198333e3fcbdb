/*
 * Signs in with Google Sign-In and converts the account to a UserAccount tagged "g". startLogin
 * reuses the last signed-in account without showing any UI when one exists. Otherwise it launches
 * the sign-in intent with request code 24582, and handleActivityResult picks up only that code and
 * unpacks the returned task. A cancel by the user becomes notifyCancel; any other API failure
 * becomes an error carrying the status code.
 */
package com.bridemex.radarbot.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.renroren.util.Logger;
import com.bridemex.radarbot.BuildFlags;
import com.bridemex.radarbot.R;

public class GoogleLogin extends LoginHandler
{
    public static final String TAG = GoogleLogin.class.getSimpleName();

    public GoogleLogin(Context context)
    {
        super(context);
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask)
    {
        try
        {
            // getResult throws ApiException on failure, so the catch handles every unsuccessful
            // sign-in.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (account != null) {
                notifyLogin(buildAccount(account));
            } else {
                notifyError(-1, context.getString(R.string.error), "Account error");
            }
        }
        catch (ApiException e)
        {
            int errorCode = e.getStatusCode();
            if (BuildFlags.DEBUG_BUILD) Logger.logWarning(TAG, String.format("sign in error %d: %s", errorCode, GoogleSignInStatusCodes.getStatusCodeString(errorCode)));
            // Only SIGN_IN_CANCELLED counts as a cancel; other status codes show the generic
            // service error with that code.
            if (errorCode != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                showErrorRes(errorCode, R.string.error, R.string.service_error);
            } else {
                notifyCancel();
            }
        }
    }

    private static UserAccount buildAccount(GoogleSignInAccount acct)
    {
        UserAccount account = new UserAccount();
        account.put("account_type", "g");
        account.put("display_name", acct.getDisplayName());
        account.put("email", acct.getEmail());
        account.put("name", acct.getGivenName());
        account.put("last_name", acct.getFamilyName());
        return account;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Must equal the request code used in startLogin.
        if (requestCode == 24582)
        {
            Task<GoogleSignInAccount> result = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(result);
            return true;
        }
        return false;
    }

    @Override
    public void startLogin()
    {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

            // A cached account skips the sign-in screen, so the options built above apply only to
            // a new sign-in.
            GoogleSignInAccount ga = GoogleSignIn.getLastSignedInAccount(context);
            if (ga != null)
            {
                notifyLogin(buildAccount(ga));
            }
            else
            {
                GoogleSignInClient client = GoogleSignIn.getClient(context, gso);
                Intent signInIntent = client.getSignInIntent();
                ((Activity) context).startActivityForResult(signInIntent, 24582);
            }
    }
}
