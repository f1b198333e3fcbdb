/*
 * Base class for location sources. It holds the update settings, the context and one listener, and
 * each event goes both to that listener and out as a local broadcast. Subclasses implement
 * startUpdates and stopUpdates and call the notify methods. notifyLocationChanged also persists
 * the location into static state backed by shared preferences. getCachedLocation loads that state
 * lazily, once per process, and getLastLocation returns it by default. requestLocation checks
 * whether the device's location settings satisfy a request built from these settings.
 */
package location;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.util.Consumer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.renroren.util.Logger;
import com.bridemex.radarbot.BuildFlags;
import com.bridemex.radarbot.util.PlayServicesUtil;

public abstract class LocationProvider {

    private static final String TAG = LocationProvider.class.getSimpleName();

    public abstract void startUpdates();
    public abstract void stopUpdates();

    /**
     * LocationManagerProvider overrides this to query the system providers first.
     */
    public Location getLastLocation() {
        return getCachedLocation(context);
    }

    private Context context;
    private Listener listener;

    /**
     * Interval between updates, 2000 by default, passed in the same unit to both the fused request
     * and LocationManager.
     */
    private long interval = 2000;
    /**
     * -1 means the value is derived from interval; see getFastestInterval.
     */
    private long fastestInterval = -1;
    private float smallestDisplacement = 0;
    // balanced power accuracy
    private int priority = 2;

    LocationProvider(Context context) {
        this.context = context;
        // Loads the persisted cache and the preferences handle when the provider is built.
        getCachedLocation(context);
    }

    /**
     * Static, so the cache and preferences are shared by every provider in the process.
     */
    private static SharedPreferences prefs;
    private static boolean cacheLoaded;
    private static Location cachedLocation;

    public static Location getCachedLocation(Context context) {
        // Read from preferences only once; after that the in-memory value, which cacheLocation
        // updates, is returned. If no provider is stored, cachedLocation stays null.
        if (!cacheLoaded) {
            String provider = getPrefs(context).getString("cachedLocation.provider", null);
            if (provider != null) {
                if (cachedLocation == null) {
                    cachedLocation = new Location(provider);
                } else {
                    cachedLocation.reset();
                    cachedLocation.setProvider(provider);
                }
                // Values are stored as floats, so a double latitude comes back with only float
                // precision.
                cachedLocation.setLatitude(prefs.getFloat("cachedLocation.latitude", 0));
                cachedLocation.setLongitude(prefs.getFloat("cachedLocation.longitude", 0));
                cachedLocation.setAccuracy(prefs.getFloat("cachedLocation.accuracy", 0));
                cachedLocation.setBearing(prefs.getFloat("cachedLocation.bearing", 0));
                cachedLocation.setTime(prefs.getLong("cachedLocation.time", 0));
            }
            cacheLoaded = true;
        }
        return cachedLocation;
    }

    /**
     * Created from the first context passed in and then kept for the process.
     */
    protected static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences("location_manager", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * Updates memory and preferences together; apply() writes in the background, so the in-memory
     * copy is the current value.
     */
    protected static void cacheLocation(Context context, Location location) {
        cacheLoaded = true;
        cachedLocation = location;
        getPrefs(context).edit()
                .putString("cachedLocation.provider", location.getProvider())
                .putFloat("cachedLocation.latitude", (float) location.getLatitude())
                .putFloat("cachedLocation.longitude", (float) location.getLongitude())
                .putFloat("cachedLocation.accuracy", location.getAccuracy())
                .putFloat("cachedLocation.bearing", location.getBearing())
                .putLong("cachedLocation.time", location.getTime())
                .apply();
    }

    public void requestLocation(Runnable onSuccess, Consumer<ResolvableApiException> onFailure) {
        // Without Play services, success depends only on the GPS provider being enabled, and
        // failure passes null.
        if (!PlayServicesUtil.isAvailable(context)) {
            if (isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                onSuccess.run();
            } else {
                onFailure.accept(null);
            }
            return;
        }

        // Built from the same settings and priority mapping that FusedLocationProvider uses.
        LocationRequest lr = new LocationRequest();
        lr.setInterval(getInterval());
        lr.setFastestInterval(getFastestInterval());
        lr.setSmallestDisplacement(getSmallestDisplacement());
        lr.setPriority(FusedLocationProvider.toPriority(getPriority()));

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(lr);

        LocationSettingsRequest settings = builder.build();

        // A failure of any type other than ResolvableApiException reaches onFailure as null.
        LocationServices.getSettingsClient(getContext()).checkLocationSettings(settings)
                .addOnSuccessListener(t -> onSuccess.run())
                .addOnFailureListener(f -> onFailure.accept(f instanceof ResolvableApiException ? (ResolvableApiException) f : null));
    }

    public Context getContext() {
        return context;
    }

    public long getFastestInterval() {
        // An unset value of -1 gives three quarters of interval, truncated: 2000 gives 1500, and
        // 1001 gives 750.
        return fastestInterval == -1 ? (long)(interval * 0.75f) : fastestInterval;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }

    public long getInterval() {
        return interval;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isProviderEnabled(String provider) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Returns false when the system has no LocationManager.
        return locationManager != null && locationManager.isProviderEnabled(provider);
    }

    protected void notifyInitialized(boolean success, Exception e) {
        if (BuildFlags.DEBUG_BUILD) {
            String message = "LocationInitialized: " + success;
            if (e != null) {
                message += " > " + e.getMessage();
            }
            Logger.logVerbose(TAG, message);
        }

        if (listener != null) {
            listener.onInitialized(this, success, e);
        }

        // The broadcast is sent on every call, whether or not a listener is set.
        Intent intent = new Intent("com.renroren.ITLocationManager.LocationInitializedMessage");
        intent.putExtra("com.renroren.ITLocationManager.EXTRA_SUCCESS", success);
        // The exception extra is added only when present, so receivers must handle it being
        // absent.
        if (e != null) {
            intent.putExtra("com.renroren.ITLocationManager.EXTRA_EXCEPTION", e);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    protected void notifyLocationChanged(Location location) {
        // Caching comes first, so listeners and receivers that call getCachedLocation already see
        // this location.
        cacheLocation(context, location);

        if (listener != null) {
            listener.onLocationChanged(this, location);
        }

        Intent intent = new Intent("com.renroren.ITLocationManager.LocationChangeMessage");
        intent.putExtra("com.renroren.ITLocationManager.EXTRA_LOCATION", location);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    protected void notifyAvailabilityChanged(boolean available) {
        if (BuildFlags.DEBUG_BUILD) {
            Logger.logVerbose(TAG, "LocationAvailabilityChange: " + available);
        }
        if (listener != null) {
            listener.onAvailabilityChanged(this, available);
        }
        Intent intent = new Intent("com.renroren.ITLocationManager.LocationAvailabilityChangeMessage");
        intent.putExtra("com.renroren.ITLocationManager.EXTRA_LOCATION_AVAILABILITY", available);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void setFastestInterval(long fastestInterval) {
        this.fastestInterval = fastestInterval;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setSmallestDisplacement(float smallestDisplacement) {
        this.smallestDisplacement = smallestDisplacement;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Each callback receives the provider that raised it, so one listener can serve several
     * providers.
     */
    public interface Listener {
        void onLocationChanged(LocationProvider provider, Location location);
        void onAvailabilityChanged(LocationProvider provider, boolean locationAvailable);
        void onInitialized(LocationProvider provider, boolean success, Exception e);
    }
}
