/*
 * Wear OS implementation of WatchConnection built on the Google Wearable APIs. The constructor
 * asks for reachable nodes with the "verify_remote_wear_app" capability and subscribes to
 * capability changes; both paths update the shared connected flag asynchronously. Messages and
 * vibration patterns go out as urgent data items on "/message" and "/vibrate", each stamped with
 * the current time. An open-app counter is kept in private preferences and attached to every
 * message.
 */
package com.bridemex.radarbot.watchconnlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

public class GoogleWatchConnection extends WatchConnection implements CapabilityClient.OnCapabilityChangedListener {

    private static final String TAG = GoogleWatchConnection.class.getSimpleName();

    /**
     * One instance per process. The context from the first getInstance call is kept for all later
     * calls.
     */
    private static GoogleWatchConnection instance;

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Persisted under "openAppId" and attached to every message as "__wcgOpenAppId".
     */
    private int openAppId;

    public GoogleWatchConnection(Context context) {
        this.context = context;
        // Both calls only start asynchronous work whose callbacks use the connected state, not
        // prefs or openAppId.
        checkConnection();
        registerListener();
        prefs = context.getSharedPreferences("WatchConnGoogle", Context.MODE_PRIVATE);
        openAppId = prefs.getInt("openAppId", 0);
    }

    private void checkConnection() {
        Wearable.getCapabilityClient(context).getCapability("verify_remote_wear_app", CapabilityClient.FILTER_REACHABLE).addOnCompleteListener(this::onConnectionCheck);
    }

    public static GoogleWatchConnection getInstance(Context context) {
        if (instance == null)
            instance = new GoogleWatchConnection(context);

        return instance;
    }

    /**
     * Connected when at least one reachable node has the capability; a failed lookup counts as
     * disconnected.
     */
    private void onConnectionCheck(Task<CapabilityInfo> task) {
        if (task.isSuccessful())
            setConnected(!task.getResult().getNodes().isEmpty());
        else
            setConnected(false);
    }

    private void registerListener() {
        Log.d(TAG, "registerListener: ");
        Wearable.getCapabilityClient(context).addListener(this, Uri.parse("wear://"), CapabilityClient.FILTER_PREFIX);
    }


    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        Log.d(TAG, "onCapabilityChanged: " + capabilityInfo.getNodes().size());
        // Connected whenever the changed capability has any node; setConnected notifies listeners
        // only when the state actually changes.
        setConnected(!capabilityInfo.getNodes().isEmpty());
        Log.d(TAG, "onCapabilityChanged: isConnected= " + isConnected());
    }


    @Override
    public void sendMessage(Map<String, Object> data) {
        PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/message");
        DataMap dataMap = dataMapRequest.getDataMap();

        // Only Integer, Float, Boolean, String and Bitmap values are copied; other values, such as
        // Long, Double or null, are skipped silently.
        for (Map.Entry<String, Object> it: data.entrySet()) {
            Object o = it.getValue();
            if (o instanceof Integer)
                dataMap.putInt(it.getKey(), (int)o);
            else
            if (o instanceof Float)
                dataMap.putFloat(it.getKey(), (float)o);
            else
            if (o instanceof  Boolean)
                dataMap.putBoolean(it.getKey(), (boolean)o);
            else
            if (o instanceof String)
                dataMap.putString(it.getKey(), (String)o);
            else
            if (o instanceof Bitmap)
                dataMap.putAsset(it.getKey(), toAsset((Bitmap)o));
        }

        // Written after the loop, so caller keys named "__wcgOpenAppId" or "time" are overwritten;
        // the timestamp makes each item differ even when the payload repeats.
        dataMap.putInt("__wcgOpenAppId", openAppId);
        dataMap.putLong("time", System.currentTimeMillis());
        PutDataRequest request = dataMapRequest.asPutDataRequest();
        // Urgent requests are sent right away instead of being batched by the data layer.
        request.setUrgent();
        Wearable.getDataClient(context).putDataItem(request).addOnSuccessListener(result -> Log.d(TAG, "Message sent ok: " + dataMap));
    }

    @Override
    public void incrementOpenAppId() {
        // Pre-increment, so a stored 4 becomes 5, and 5 is both saved and sent from now on.
        prefs.edit().putInt("openAppId", ++openAppId).apply();
    }

    /**
     * Returns null for a null bitmap; otherwise a lossless PNG of the whole image, for which the
     * quality value of 100 has no effect.
     */
    private static Asset toAsset(Bitmap bitmap) {
        if (bitmap == null)
            return null;

        ByteArrayOutputStream byteStream = null;
        try {
            byteStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
            return Asset.createFromBytes(byteStream.toByteArray());

        } finally {
            if (null != byteStream) {
                try {
                    byteStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }


    @Override
    public void vibrate(long[] pattern) {
        sendVibration(pattern);
    }

    private void sendVibration(long[] pattern) {
        PutDataMapRequest dataMapRequest = PutDataMapRequest.create("/vibrate");
        dataMapRequest.getDataMap().putLongArray("vibrate", pattern);
        // The timestamp keeps consecutive identical patterns from producing identical data items.
        dataMapRequest.getDataMap().putLong("time", System.currentTimeMillis());
        PutDataRequest request = dataMapRequest.asPutDataRequest();
        request.setUrgent();
        // Only success is logged; a failed put has no handler here.
        Wearable.getDataClient(context)
                .putDataItem(request)
                .addOnSuccessListener(result -> {
                    Log.d(TAG, "Sending vibration signal was successful: " + result);
                });
    }
}
