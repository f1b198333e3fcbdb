// Stand-in for Google sign-in (play-services-auth): GoogleSignIn. The account comes back from the stand-in
// sign-in screen (see internal.SignInHubActivity) and is remembered for the rest of the process.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private static GoogleSignInAccount lastAccount;

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context);
    }

    public static synchronized Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data != null ? data.getStringExtra(SignInHubActivity.EXTRA_EMAIL) : null;
        if (email == null)
            return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        lastAccount = new GoogleSignInAccount(email, data.getStringExtra(SignInHubActivity.EXTRA_NAME));
        return Tasks.forResult(lastAccount);
    }
}
