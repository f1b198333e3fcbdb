/*
 * Describes notification channels and turns them into NotificationCompat builders. Each
 * ChannelConfig holds an id, label, importance, light color and sound flag, set through chained
 * setters. build() first registers the channel with the system on Android 8.0 and later, then
 * returns a builder on that channel with the app's small icon and color. Two configs are created
 * in the static initializer: one low-importance, and one high-importance with a light color and
 * sound.
 */
package com.bridemex.radarbot;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public class NotificationChannels {

    public static class ChannelConfig {

        /**
         * Settings read by ensureChannel and build; the channel name comes from labelResId when it
         * is non-zero, otherwise from label.
         */
        String channelId, label;
        int labelResId;
        /**
         * lightColor holds an already resolved color value, not a resource id; 0 means no lights
         * and, in ensureChannel, also no channel sound.
         */
        int lightColor, importance;
        boolean soundEnabled;

        /**
         * Starts with default importance, no label resource, no light color and sound off.
         */
        public ChannelConfig(String channelId) {
            this.labelResId = 0;
            this.lightColor = 0;
            this.importance = NotificationManager.IMPORTANCE_DEFAULT;
            this.channelId = channelId;
        }

        @TargetApi (Build.VERSION_CODES.O)
        private void ensureChannel() {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                Context ctx = RadarApp.getAppContext();
                NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                // Without a notification manager nothing is registered, but build() still returns
                // a builder on this channel id.
                if (mNotificationManager == null) {
                    return;
                }

                // The channel is only built when absent; once it exists, the system keeps the
                // importance, lights and sound it was first given, so later config changes reach
                // only fresh installs.
                NotificationChannel channel = mNotificationManager.getNotificationChannel(channelId);
                String name = labelResId != 0 ? ctx.getString(labelResId) : label;
                if(channel == null) {
                    channel = new NotificationChannel(channelId, name, importance);
                    // The channel sound is set only inside this branch, so a config with sound on
                    // but no light color gets a channel without the notification sound.
                    if(lightColor != 0) {
                        channel.enableLights(true);
                        channel.setLightColor(lightColor);
                        if(soundEnabled ) {
                            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), Notification.AUDIO_ATTRIBUTES_DEFAULT);
                        }
                    }
                }
                // Keep the channel name up to date with the label: submitting an existing channel
                // updates its name.
                channel.setName(name);
                mNotificationManager.createNotificationChannel(channel);
            }
        }


        public NotificationCompat.Builder build() {
            // On Android 8.0 and later a notification needs an existing channel, so the channel is
            // ensured on every build before the builder is made.
            ensureChannel();
            Context ctx = RadarApp.getAppContext();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(ContextCompat.getColor(ctx, R.color.radarbot_blue));
            // On Android 8.0 and later the channel's own sound governs; this builder sound takes
            // effect on older versions.
            if(soundEnabled) {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
            return builder;
        }

        public ChannelConfig setImportance(int importance) {
            this.importance = importance;
            return this;
        }

        /**
         * Takes a color resource id and resolves it at once through the app context, so that
         * context must be available when this is called.
         */
        public ChannelConfig setLightColor(int colorResId) {
            this.lightColor = ContextCompat.getColor(RadarApp.getAppContext(), colorResId);
            return this;
        }

        public ChannelConfig setLabel(String label) {
            this.label = label;
            return this;
        }

        public ChannelConfig setSoundEnabled(boolean enabled) {
            this.soundEnabled = enabled;
            return this;
        }
    }

    public static final ChannelConfig infoChannel;
    public static final ChannelConfig radarbotChannel;

    static {
        // Runs on first use of the class; infoChannel's setLightColor needs
        // RadarApp.getAppContext() to return a context by then.
        radarbotChannel = new ChannelConfig("com.bridemex.radares_es_lite.Radarbot")
        .setLabel("Radarbot")
        .setImportance(NotificationManager.IMPORTANCE_LOW);

        infoChannel = new ChannelConfig("com.bridemex.radares_es_lite.Info")
                        .setLabel("Info")
                        .setLightColor(R.color.radarbot_blue)
                        .setSoundEnabled(true)
                        .setImportance(NotificationManager.IMPORTANCE_HIGH);

    }

    /**
     * The ctx argument is not used; build() obtains the application context itself.
     */
    public static NotificationCompat.Builder buildNotification(Context ctx, ChannelConfig config) {
        return config.build();
    }

    public static NotificationCompat.Builder createRadarbotNotification(Context ctx) {
        return buildNotification(ctx, radarbotChannel);
    }
}
