/*
 * Reports the outcome of a user alert send and starts sends from a Bundle description.
 * sendAlertFromBundle reads the location, type and text, calls
 * WebServiceClient.sendAlertNotification, and its callback passes the server reply to
 * showSendResult. On success the callback also reloads user alerts on GPSTracker.instance, when
 * one exists, and logs analytics events. showSendResult picks one reply: a toast for success or an
 * ordinary error, or a dialog for two specific error codes.
 */
package com.bridemex.radarbot.useralerts;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.BaseActivity;
import com.bridemex.radarbot.GPSTracker;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.WebServiceClient;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;
import com.bridemex.radarbot.ui.dialog.CustomDialog;

import lib.core.net.ApiError;
import lib.core.net.DeviceInfo;
import lib.core.ui.Toaster;

import org.json.JSONObject;

public class AlertSender
{
    /**
     * Shows the result of alert send
     * @param context a valid context
     * @param successRes the resource of message to show on success
     * @param response the response received from alert send, null on any error
     * @param error an error received from alert send, null on success
     */
    public static void showSendResult(Context context, int successRes, JSONObject response, ApiError error)
    {
        // A zero string resource means no toast; the two error codes that show their own dialog
        // leave it at zero. The red background is the default, so every toast except the success
        // one is red.
        int strRes = 0;
        int icoRes = R.drawable.toast_background_red;

        // A null response counts as a service error whatever the error argument holds, because
        // that branch never reads the error.
        if (response != null)
        {
            if (error == null)
            {
                strRes = successRes;
                // Clearing the icon leaves the success toast on Toaster's default background
                // instead of the red one.
                icoRes = 0;
            }
            else
            {
                // Only codes 4, 5 and 6 get their own handling; any other code falls to the
                // generic service_error toast.
                switch (error.code)
                {
                    case 4:
                        strRes = R.string.alert_error_near;
                        break;

                    case 6:
                    {
                        // The dialog is built on BaseActivity.getActivity() rather than the passed
                        // context, and strRes stays 0, so no toast follows it.
                        CustomDialog.Builder builder = new CustomDialog.Builder(BaseActivity.getActivity());
                        builder.setTitle(R.string.send_alert_lock_title);
                        builder.setMessage(R.string.send_alert_lock_text);
                        builder.setPositiveButton(R.string.ok, null);
                        builder.show();
                    }
                    break;

                    case 5:
                    {
                        CustomDialog.Builder builder = new CustomDialog.Builder(BaseActivity.getActivity());
                        builder.setImage(R.drawable.i_usuario_baneado);
                        builder.setTitle(R.string.blocked_account);
                        builder.setMessage(R.string.blocked_account_desc);
                        // The positive button opens an email chooser for the support address, with
                        // the device id from DeviceInfo in the subject.
                        builder.setPositiveButton(R.string.contact_radarbot, (dialog, which) -> {
                            String email = context.getString(R.string.support_email);
                            String subject = context.getString(R.string.banned_user_subject_fmt, DeviceInfo.getDeviceId(context));
                            Intent i = new Intent(Intent.ACTION_SENDTO)
                                .setData(Uri.parse("mailto:"))
                                .putExtra(Intent.EXTRA_EMAIL, new String[]{ email })
                                .putExtra(Intent.EXTRA_SUBJECT, subject);
                            // FLAG_ACTIVITY_NEW_TASK is added because the context passed in need
                            // not be an Activity, and starting an activity from a non-Activity
                            // context needs a new task.
                            context.startActivity(Intent.createChooser(i, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        });
                        builder.setNegativeButton(R.string.cancel, null);
                        CustomDialog dialog = builder.create();
                        AppUtils.showDialog(dialog);
                    }
                    break;

                    default:
                        strRes = R.string.service_error;
                        break;
                }
            }
        }
        else
        {
            strRes = R.string.service_error;
        }

        // Unless autohandled, show toast to user
        if (strRes != 0)
        {
            // For example, error code 4 reaches here with alert_error_near and the red background
            // still set.
            Toaster toaster = Toaster.makeText(context, strRes, Toast.LENGTH_LONG);
            if (icoRes != 0)
                toaster.setBackground(icoRes);
            toaster.show();
        }
    }

    /**
     * Sends the alert described in bundle
     * @param context a valid context
     * @param bundle an alert description
     */
    public static void sendAlertFromBundle(Context context, Bundle bundle)
    {
        // The keys "location", "alert_type" and "text" must match the ones
        // UserAlertFragment.sendAlert writes.
        Location location = bundle.getParcelable("location");
        int alertType = bundle.getInt("alert_type");
        String text = bundle.getString("text");

        // Without a location nothing is sent and no callback runs, so the user sees no toast at
        // all.
        if (location == null)
            return;

        WebServiceClient.ResponseCallback callback = (response, error) -> {
            AlertSender.showSendResult(context, R.string.alert_send_ok, response, error);

            // This is the same success test that showSendResult uses, so the reload and analytics
            // run only when the success toast was shown.
            if (response != null && error == null)
            {
                GPSTracker gps = GPSTracker.instance;
                if (gps != null)
                    gps.loadUserAlerts();

                AnalyticsEvents.logAnalyticsEvent(context, "alert_send");
                // For example, alert type 3 logs "alert_send" and then "alert_send_3".
                AnalyticsEvents.logAnalyticsEvent(context, "alert_send_" + alertType);
            }
        };
        WebServiceClient.sendAlertNotification(location, alertType, text, callback);
    }
}
