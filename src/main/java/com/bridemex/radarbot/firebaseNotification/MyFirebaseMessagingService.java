/*
 * Handles incoming push messages in a fixed priority order. First, Instabug chat messages are
 * shown by Instabug and nothing else happens. Next, if MainActivity is running, the data payload
 * is offered to it as a gift. Otherwise, or if the gift was not handled, a notification is posted.
 * New tokens are passed to AppsFlyer and cached in FirebaseTokenManager.
 */
package com.bridemex.radarbot.firebaseNotification;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.instabug.chat.Replies;
import com.renroren.util.Logger;
import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.BuildFlags;
import com.bridemex.radarbot.MainActivity;
import com.bridemex.radarbot.NotificationChannels;
import com.bridemex.radarbot.RemoteConfig;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        boolean ret = false;
        RemoteConfig.getInstance();
        // All three checks must pass before the message is treated as an Instabug reply. Only then
        // does the method return early.
        if( RemoteConfig.isInstabugEnabled() ) {
            if( !AppUtils.isInstabugSuppressed()) {
                if( com.instabug.chat.Replies.isInstabugNotification( remoteMessage.getData() ) ) {
                    Replies.showNotification( remoteMessage.getData() );
                    return;
                }
            }
        }

        if( MainActivity.instance != null ) {
            // The string map is copied into a Bundle because handleFcmGift takes a Bundle.
            Map<String, String> payload = remoteMessage.getData();
            Bundle data = new Bundle();
            for( String key : payload.keySet() ) {
                data.putString( key, payload.get( key ) );
            }
            // ret stays false when no MainActivity instance exists, so the notification path runs
            // instead.
            ret = MainActivity.instance.handleFcmGift( data );
        }

        if( !ret ) {
            RemoteMessage.Notification info = remoteMessage.getNotification();
            if (info != null) {
                String title = info.getTitle();
                String text = info.getBody();
                // A notification is posted only when the payload has both a title and a body. If
                // either is missing, nothing is shown.
                if ((title != null) && (text != null)) {
                    NotificationCompat.Builder notification =
                            NotificationChannels.buildNotification(this, NotificationChannels.infoChannel)
                                    .setContentTitle(title)
                                    .setContentText(text)
                                    .setAutoCancel(true);

                    String deeplink = remoteMessage.getData().get("deeplink");
                    if (deeplink != null) {
                        if (BuildFlags.DEBUG_BUILD) {
                            Logger.logVerbose("DEEPLINK", "call -> " + deeplink);
                        }

                        // The deeplink opens through an ACTION_VIEW intent with the link as its
                        // data, so whatever activity handles that URI receives it.
                        PendingIntent intent =
                                PendingIntent.getActivity(MyFirebaseMessagingService.this, 0, new Intent(Intent.ACTION_VIEW).setData(Uri.parse(deeplink)), 0);
                        notification.setContentIntent(intent);
                    }

                    // Every notification uses id 0, so each new one replaces the one shown before
                    // it.
                    NotificationManagerCompat.from(MyFirebaseMessagingService.this).notify(0, notification.build());
                }
            }
        }
    }

    @Override
    public void onNewToken(String s)
    {
        super.onNewToken( s );

        AppsFlyerLib.getInstance().updateServerUninstallToken(getApplicationContext(), s);

        // The same token string is used as AppsFlyer's customer user id.
        AppsFlyerLib.getInstance().setCustomerUserId(s);
        FirebaseTokenManager.setToken(s);
    }
}
