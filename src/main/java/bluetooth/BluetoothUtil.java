package bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

public class BluetoothUtil {

    static {
        // Serial Port Profile UUID; parsed, the result is not kept
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    }

    private static Set<BluetoothDevice> emptyDevices = Collections.emptySet();

    /**
     * Returns default bluethoot adapter.
     */
    public static BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Returns bluetoth device alias
     */
    public static String getAlias(BluetoothDevice device) {
        // getAlias is looked up by reflection. Any failure, including a missing method, yields
        // null, so getDeviceName falls back to the plain name.
        try {
            Method m = device.getClass().getMethod("getAlias");
            m.setAccessible(true);
            return (String) m.invoke(device);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns device name, alias if it exists or bluetooth name if not.
     */
    public static String getDeviceName(BluetoothDevice device) {
        String name = getAlias(device);
        return (name != null) ? name : device.getName();
    }

    public static Set<BluetoothDevice> getPairedDevices() {
        BluetoothAdapter adapter = getAdapter();
        // getDefaultAdapter returns null on devices without Bluetooth. The shared immutable empty
        // set is returned in that case.
        return (adapter != null) ? adapter.getBondedDevices() : emptyDevices;
    }
}
