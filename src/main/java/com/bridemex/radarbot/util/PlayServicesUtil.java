/*
 * Thin static wrappers over GoogleApiAvailability for checking Play services and showing its
 * standard error dialog.
 */
package com.bridemex.radarbot.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServicesUtil {


    /**
     * Returns a ConnectionResult status code; isAvailable treats only SUCCESS as usable.
     */
    public static int getErrorCode(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    public static boolean isAvailable(Context context) {
        return getErrorCode(context) == ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int error) {
       return GoogleApiAvailability.getInstance().isUserResolvableError(error);
    }

    /**
     * requestCode is passed on for when the dialog starts the resolution flow.
     */
    public static Dialog getErrorDialog(Activity activity, int error, int requestCode) {
        return GoogleApiAvailability.getInstance().getErrorDialog(activity, error, requestCode);
    }
}
