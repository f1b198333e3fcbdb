/*
 * Collects GPS fixes sent as local broadcasts, filters and throttles them, and batches them as
 * JSON for upload. startSession sets a random session id and registers the receiver. Each fix must
 * carry speed, bearing and accuracy, respect the collection interval and meet the accuracy limit
 * before it is appended to pendingLocations. Once the upload interval has passed, flush sends the
 * batch with the session id and vehicle type and starts a new one. canReport is checked on every
 * append and flush, so turning either gate off stops uploads without unregistering the receiver.
 */
package com.bridemex.radarbot.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renroren.legal.eula.EulaPrefs;
import com.renroren.util.Logger;
import com.bridemex.radarbot.BuildFlags;
import com.bridemex.radarbot.RadarApp;
import com.bridemex.radarbot.RemoteConfig;
import com.bridemex.radarbot.WebServiceClient;

import lib.core.net.ApiError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//
// Utility to upload user's location data with current settings depending on speed, accuracy
// and current collection and update frequency settings.
//
public class LocationUploader {

    private final static String TAG = LocationUploader.class.getSimpleName();

    private final static String[] VEHICLE_TYPES = { "car", "truck" };

    /**
     * Shared formatter, used only inside the synchronized appendLocation; Locale.ENGLISH keeps the
     * output independent of the device locale.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ENGLISH);

    private int vehicleIndex = 0;
    /**
     * Wall-clock millis of the last accepted fix; 0 means none yet, which skips the
     * collection-interval check.
     */
    private long lastLocationTime;
    /**
     * Start of the current upload window in wall-clock millis; 0 until the first fix is accepted.
     */
    private long lastFlushTime;
    /**
     * Guarded by lock and replaced with a new array after each upload call.
     */
    private JSONArray pendingLocations = new JSONArray();
    private boolean started;
    private String sessionId;
    private final Object lock = new Object();

    //
    // Singleton
    //

    private static LocationUploader instance = null;

    private LocationUploader() {
    }


    public static LocationUploader getInstance() {
        if (instance == null) {
            synchronized (LocationUploader.class) {
                if (instance == null) {
                    instance = new LocationUploader();
                }
            }
        }
        return instance;
    }

    // reporting requires the remote upload switch and an accepted EULA
    private boolean canReport() {
        return RemoteConfig.DataCollectConfig.isUploadEnabled() && EulaPrefs.getInstance(RadarApp.getAppContext()).isAccepted();
    }

    private synchronized void appendLocation(Location location) {
        if (!canReport())
            return;

        JSONObject loc = new JSONObject();
        try {
            // Seven decimals with a '.' separator, e.g. 40.4167754, whatever the device locale.
            loc.put("lat", String.format(Locale.ENGLISH, "%.7f", location.getLatitude()));
            loc.put("lon", String.format(Locale.ENGLISH, "%.7f", location.getLongitude()));
            if (location.hasSpeed())
                loc.put("v", location.getSpeed());
            if (location.hasBearing())
                loc.put("h", Math.round(location.getBearing()));
            if (location.hasAccuracy())
                loc.put("acc", Math.round(location.getAccuracy()));
            loc.put("t", TIME_FORMAT.format(new Date(location.getTime())));
            synchronized (lock) {
                pendingLocations.put(loc);
            }
        } catch (JSONException e) {
        }
    }

    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = intent.getParcelableExtra("GPSLocationExtra");
            if (location == null)
                return;

            long nowMillis = System.currentTimeMillis();

            // Fixes missing speed, bearing or accuracy are dropped without touching either timer.
            boolean mustUpload = ((location.hasSpeed() && location.hasBearing() && location.hasAccuracy()));
            if (!mustUpload)
                return;

            long collectionMillis =  RemoteConfig.DataCollectConfig.DataCollectCollection.getCollectionTimeMillis();
            // With a 5000 ms collection time and the last fix accepted at 10000, a fix at 13000 is
            // dropped and one at 15000 passes.
            if (lastLocationTime != 0 && (nowMillis - lastLocationTime) < collectionMillis)
                return;

            int minAccuracy = RemoteConfig.DataCollectConfig.getMinAccuracy();
            // Larger values are coarser fixes; with a limit of 20, a fix reporting 25 is rejected.
            if(location.getAccuracy() > minAccuracy) {
                return;
            }
            appendLocation(location);
            // Set even when appendLocation skipped the fix because reporting is off, so throttling
            // keeps running.
            lastLocationTime = nowMillis;

            // check if must flush
            if (lastFlushTime == 0) {
                lastFlushTime = lastLocationTime;
            } else {
                long updateMillis =  RemoteConfig.DataCollectConfig.DataCollectUpload.getUploadIntervalMillis();
                if ((nowMillis - lastFlushTime) >= updateMillis) {
                    flush();
                    lastFlushTime = nowMillis;
                }
            }
        }
    };

    /**
     * Returns early when reporting is off or nothing is pending. The callback ignores the
     * response, so a batch is dropped once it is handed to the upload call; an exception before
     * the reset keeps the batch for the next flush.
     */
    public synchronized void flush() {
        if (!canReport())
            return;

        if (pendingLocations.length() == 0)
            return;
        synchronized (lock) {
            try {
                JSONObject data = new JSONObject();

                data.put("sid", sessionId);

                data.put("v", VEHICLE_TYPES[vehicleIndex]);

                data.put("loc", pendingLocations);

                WebServiceClient.uploadLocationData(data.toString(), new WebServiceClient.ResponseCallback() {
                    @Override
                    public void onCompletion(JSONObject response, ApiError error) {
                    }
                });

                pendingLocations = new JSONArray();
            } catch (Exception e) {
            }
        }
    }

    public void setSessionId(String sessionId) {
        if (BuildFlags.DEBUG_BUILD)
            Logger.logVerbose(TAG, "sessionId=" + sessionId);

        // Flushing first sends the points gathered so far under the previous session id.
        flush();
        this.sessionId = sessionId;
    }

    public void startListening() {
        synchronized (this) {
            // The started flag keeps the receiver from being registered twice.
            if (!started) {
                synchronized (this) {
                    Context context = RadarApp.getAppContext();
                    LocalBroadcastManager lmanager = LocalBroadcastManager.getInstance(context);
                    lmanager.registerReceiver(locationReceiver, new IntentFilter("GPSLocationUpdateMessage"));
                    lmanager.registerReceiver(locationReceiver, new IntentFilter("GPSLocationBackgroundUpdateMessage"));

                    started = true;

                    if (BuildFlags.DEBUG_BUILD)
                        Logger.logVerbose(TAG, "start");
                }
            }
        }
    }

    public void startSession() {
        // Each call starts a new random session, flushing the old batch first.
        if (canReport()) {
            setSessionId(UUID.randomUUID().toString());
            startListening();
        }
    }


}
