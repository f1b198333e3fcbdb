// Stand-in for the Facebook SDK: LoginManager. Login opens the stand-in login screen (com.facebook.FacebookActivity);
// its result, handed back through the CallbackManager, sets the current AccessToken and Profile and ends in
// onSuccess, or in onCancel when no account was given.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                (resultCode, data) -> onActivityResult(resultCode, data, callback));
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class),
                CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode());
    }

    private boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        String email = resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra(FacebookActivity.EXTRA_EMAIL) : null;
        if (email == null) {
            callback.onCancel();
            return true;
        }
        String name = data.getStringExtra(FacebookActivity.EXTRA_NAME);
        String[] parts = name.split(" ", 2);
        AccessToken token = new AccessToken(UUID.randomUUID().toString(), email);
        AccessToken.setCurrentAccessToken(token);
        // The profile is set before onSuccess, so trackers hear of it synchronously; the SDK
        // fetches it afterwards.
        Profile.setCurrentProfile(new Profile(email, parts[0], "", parts.length > 1 ? parts[1] : "", name));
        callback.onSuccess(new LoginResult(token));
        return true;
    }
}
