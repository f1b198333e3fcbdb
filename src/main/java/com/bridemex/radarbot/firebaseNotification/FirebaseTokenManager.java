/*
 * Caches the Firebase instance-id token in a static field. The token is filled either by an
 * asynchronous fetch or by the messaging service when a new token arrives. Once a token is cached,
 * later fetchToken calls answer from the cache without asking Firebase again.
 */
package com.bridemex.radarbot.firebaseNotification;

import android.text.TextUtils;

import androidx.core.util.Consumer;

import com.google.firebase.iid.FirebaseInstanceId;
import com.renroren.util.Logger;
import com.bridemex.radarbot.BuildFlags;

public class FirebaseTokenManager
{
    private static String token;

    private static final String TAG = FirebaseTokenManager.class.getSimpleName();

    /**
     * returns the last/current firebase token; but it may be null if it was never fetched yet
     *
     */
    public static String getToken()
    {
        // The first call starts a fetch and still returns null, because the result arrives later
        // through the listener.
        if( token == null ) {
            fetchToken(null);
        }
        return token;
    }

    /**
     * The callback runs only when a non-empty token is obtained. If the task fails or the token is
     * empty, the callback is never called. Each call made while the token is still null starts its
     * own request.
     */
    public static void fetchToken(Consumer<String> callback)
    {
        if(token == null) {
            Consumer<String> onToken = tk -> {
                if(!TextUtils.isEmpty(tk)) {
                    setToken(tk);
                    if(callback != null) {
                        callback.accept(tk);
                    }
                }
            };

            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
                if(task.isComplete() && task.isSuccessful() && task.getResult() != null) {
                    onToken.accept(task.getResult().getToken());
                }
            });
        } else {
            if(callback != null) {
                callback.accept(token);
            }
        }
    }

    /**
     * Stores the token without checking it; an empty or null value replaces the cached one.
     */
    public static void setToken(String t)
    {
        if( BuildFlags.DEBUG_BUILD ) {
            Logger.logVerbose( TAG, "Firebase Token = " + t );
        }
        token = t;
    }
}
