/*
 * Downloads the radar database for the current country from Firebase Storage into a temporary file
 * next to the live database, then on success renames it over the live file, stores today's date as
 * the database version in default shared preferences, reloads the database, resets the GPS
 * tracker's sent-location state and sends message 0 to the handler. Failures reach the handler as
 * a Message whose what is 0 when the object is not found and 2 otherwise. When the context is a
 * BaseActivity, the constructor builds a non-cancelable progress dialog that download() shows and
 * the progress listener updates while the activity is alive.
 */
package com.bridemex.radarbot;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.StorageTask;
import com.bridemex.radarbot.alert.RadarDatabase;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;
import com.bridemex.radarbot.ui.ProgressDialog;

import java.io.File;

public class DatabaseUpdater {

    private static final String TAG = DatabaseUpdater.class.getSimpleName();
    private Context context;
    private Handler handler;
    /**
     * Set only when the context is a BaseActivity; the dialog exists only in that case too.
     */
    private BaseActivity activity;
    private ProgressDialog dialog;

    public DatabaseUpdater(Context context, Handler handler) {
        this.handler = handler;
        this.context = context;
        AnalyticsEvents.logEvent(context,"updateDatabase", 3);

        if( context != null && context instanceof BaseActivity ) {
            activity = (BaseActivity) context;
        }
        // Without an activity the dialog stays null; the listeners' dismiss calls sit in try
        // blocks and the outer catch checks for null.
        if( activity != null ) {
            dialog = new ProgressDialog(this.context);
            dialog.setIcon(R.drawable.i_actualizando_base_de_datos);
            dialog.setTitle(this.context.getString(R.string.actualizando_bd));
            dialog.setMessage(this.context.getString(R.string.wait));
            dialog.setIndeterminate(false);
            dialog.setCancelable(false);
            // The maximum of 100 matches the percentage computed in the progress listener.
            dialog.setMax(100);
        }
    }

    /**
     * UI work on the dialog happens only while the activity is neither finishing nor destroyed.
     */
    private boolean isActivityValid() {
        return activity != null && !activity.isFinishing() && !activity.isActivityDestroyed();
    }

    public void download() {
        if( isActivityValid() ) {
            try {
               // A failure to show the dialog is swallowed so the download still starts.
               dialog.showNow();
            }catch (Exception e ){
            }
        }

        FirebaseStorage firebaseStorage = FirebaseStorage.getInstance("gs://radarbot-1201.appspot.com");
        // Caps how long the storage client keeps retrying, here 10 seconds.
        firebaseStorage.setMaxDownloadRetryTimeMillis(10000L);
        // The object path depends on AppUtils.country, which must be set before download() runs.
        StorageReference radarRef = firebaseStorage.getReference().child("radars_v2/radars_" + AppUtils.country + ".db");

        try {
            String mainRadarDbFileName = RadarDatabase.getCurrentDbFileName();
            // Writing to a ".tmp" sibling leaves the live database untouched until the whole file
            // has arrived.
            File dest = new File(AppUtils.dataDir, mainRadarDbFileName + ".tmp");
            StorageTask<FileDownloadTask.TaskSnapshot> downloadTask = radarRef.getFile(dest);
            downloadTask.addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    Diagnostics.DebugLog.logDebug(TAG, "onSuccess");
                    // Download OK
                    String mainRadarDbFileName = RadarDatabase.getCurrentDbFileName();

                    File source = new File(AppUtils.dataDir, mainRadarDbFileName + ".tmp");
                    File dest = new File(AppUtils.dataDir, mainRadarDbFileName);
                    // Renaming replaces the live file with the downloaded one before the version
                    // is stored and the database reloaded.
                    source.renameTo(dest);

                    try {
                        dialog.dismiss();
                    } catch( Exception ex ) {
                    }

                    PreferenceManager.getDefaultSharedPreferences(context).edit().putString(RadarDatabase.DB_VERSION_PREF_KEY_NAME, RadarDatabase.currentDate()).apply();

                    // Reload must follow the rename so the new file's data is read.
                    RadarDatabase.reloadDatabase();

                    GPSTracker gpsTracker = GPSTracker.instance;
                    if( gpsTracker != null ) {
                        gpsTracker.resetLocationSent();
                    }

                    if( handler != null ) {
                        // what 0 tells the handler the update finished.
                        handler.sendEmptyMessage(0);
                    }
                }
            });

            downloadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Diagnostics.DebugLog.logDebug(TAG, "onFailure");
                    Diagnostics.logException(e);

                    try {
                        dialog.dismiss();
                    } catch( Exception ex ) {
                    }

                    // Every failure defaults to what 2. arg1, arg2 and obj are filled in only for
                    // a StorageException.
                    Message msg = new Message();
                    msg.what = 2;

                    if( e instanceof StorageException ) {
                        StorageException see = (StorageException) e;

                        // arg1 carries the storage error code and arg2 the HTTP status, so the
                        // handler can tell a missing object apart from success even though both
                        // use what 0.
                        msg.arg1 = see.getErrorCode();
                        msg.arg2 = see.getHttpResultCode();
                        msg.obj = see.getMessage();

                        switch(see.getErrorCode()) {
                            case StorageException.ERROR_OBJECT_NOT_FOUND:
                                msg.what = 0;
                                break;
                            case StorageException.ERROR_RETRY_LIMIT_EXCEEDED:
                                msg.what = 2;
                                break;
                        }
                    }

                    if( handler != null ) {
                        handler.sendMessage(msg);
                    }
                }
            });

            downloadTask.addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onProgress(FileDownloadTask.TaskSnapshot snapshot) {
                    // A null activity also means a null dialog, so this check keeps the dialog
                    // calls below from running without one.
                    if( !isActivityValid() ) {
                        return;
                    }

                    double ratio;

                    try {
                        // A negative total means the size is unknown, so no percentage can be
                        // computed.
                        if (snapshot.getTotalByteCount() < 0) {
                            return; // totalByteCount unknown
                        }

                        // For example 512 of 2048 bytes gives 25.0, shown as 25.
                        ratio = 100d * snapshot.getBytesTransferred() / snapshot.getTotalByteCount();
                        dialog.setProgress((int)ratio);

                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            // Catches errors thrown while creating the task or attaching listeners; the handler
            // gets what 2 as for other failures.
            Diagnostics.DebugLog.logDebug(TAG, "exception");
            Diagnostics.logException(e);
            if( dialog != null ) {
                dialog.dismiss();
            }
            if( handler != null ) {
                handler.sendEmptyMessage(2);
            }
        }
    }
}
