/*
 * Signs in through the Facebook SDK and turns the result into a UserAccount tagged "f". startLogin
 * asks LoginManager for email and public_profile read permissions. The hosting activity passes
 * activity results to handleActivityResult, which hands the SDK's login code to the
 * CallbackManager registered in the constructor. On success the code waits for a current Profile
 * if needed, then makes a Graph "me" request, and combines both into the account given to the
 * listener.
 */
package com.bridemex.radarbot.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.bridemex.radarbot.R;

import java.util.Arrays;

import org.json.JSONObject;

public class FacebookLogin extends LoginHandler
{
    private final FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>()
    {
        // Any exception while building the account, such as a missing profile or JSON object, is
        // reported as an error instead of a login.
        private void handleProfile(JSONObject profile, GraphResponse response) {
            try {
                notifyLogin(buildAccount(Profile.getCurrentProfile(), profile));
            } catch (Exception e) {
                notifyError(-1, context.getString(R.string.error), e.getMessage());
            }
        }

        private void requestProfile()
        {
            GraphRequest rq = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), (obj, response) -> handleProfile(obj, response));
            Bundle b = new Bundle();
            // Only the email field of the reply is used; the names come from Profile.
            b.putString("fields", "id,name,email,gender,birthday");
            rq.setParameters(b);
            rq.executeAsync();
        }

        @Override
        public void onSuccess(LoginResult loginResult)
        {
            Runnable r = () -> requestProfile();
            // The Graph call is made only once a current Profile exists, because buildAccount
            // reads the names from it.
            if (Profile.getCurrentProfile() != null)
                r.run();
            else
            {
                // Waits for the profile to be loaded before requesting it
                new ProfileTracker() {
                    @Override
                    protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                        // Tracking stops after the first change so the profile request runs only
                        // once.
                        stopTracking();
                        r.run();
                    }
                };
            }
        }

        @Override
        public void onCancel() {
            notifyCancel();
        }

        @Override
        public void onError(FacebookException error) {
            notifyError(-1, context.getString(R.string.error), error.getMessage());
        }
    };

    private CallbackManager callbackManager = CallbackManager.Factory.create();

    public FacebookLogin(Context context)
    {
        super(context);
        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }

    private static UserAccount buildAccount(Profile profile, JSONObject json)
    {
        UserAccount account = new UserAccount();
        account.put("account_type", "f");
        account.put("display_name", profile.getName());
        // optString yields an empty string, not null, when the reply has no email.
        account.put("email", json.optString("email"));
        account.put("name", profile.getFirstName());
        // A middle name, when present, goes before the last name: "Ann" and "Lee" give "Ann Lee",
        // while an empty middle name gives just "Lee".
        account.put("last_name", (profile.getMiddleName().isEmpty() ? profile.getLastName() : profile.getMiddleName() + " " + profile.getLastName()));
        return account;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the SDK's login request code is consumed; any other code is left for the next
        // handler.
        if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
            return true;
        }
        return false;
    }

    @Override
    public void startLogin()
    {
        LoginManager.getInstance().logInWithReadPermissions((Activity)context, Arrays.asList("email", "public_profile"));
    }
}
