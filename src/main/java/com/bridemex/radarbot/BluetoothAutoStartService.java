/*
 * Watches system Bluetooth connection broadcasts and starts the location service when a saved
 * device connects. The receiver is registered in onCreate and unregistered in onDestroy, so it is
 * live for exactly the service's lifetime. onStartCommand and the receiver both reread the saved
 * device list, so they react to settings changes without a restart.
 */
package com.bridemex.radarbot;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.renroren.util.Logger;

import java.util.List;

/**
 * Started by AppUtils.startBluetoothService once at least one device is chosen in the settings
 * (key_bluetooth_auto_start_device). When one of the chosen devices connects, the location
 * service starts. With no device chosen any more, the service stops itself.
 */
public class BluetoothAutoStartService extends Service {

    private final BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // The list is read on every connection, and the match goes through BtDevice's equals,
            // given only the connecting address.
            List<BtDevice> devices = AppSettings.getBluetoothDevices();
            if (devices.isEmpty()) {
                stopSelf();
            }
            else if (device != null && devices.contains(new BtDevice(null, device.getAddress()))) {
                Logger.logVerbose("BT", "Auto start: " + device.getAddress());
                // GPSTracker.instance is non-null from its onCreate to its onDestroy, so a running
                // tracker is not started twice.
                if (GPSTracker.instance == null)
                    ContextCompat.startForegroundService(context, new Intent(context, GPSTracker.class));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(connectionReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the watcher after a kill, while START_NOT_STICKY
        // keeps an emptied list from bringing it back.
        if (AppSettings.getBluetoothDevices().isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(connectionReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
