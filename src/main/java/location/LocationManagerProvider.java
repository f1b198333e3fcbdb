/*
 * Supplies locations from the platform LocationManager, listening to both the GPS and network
 * providers with the same interval and minimum distance. startUpdates registers GPS and then
 * network, reports initialization, and if a step throws it reports the failure and then rethrows
 * it. Network updates serve as a fast first fix: the first location from either provider stops
 * them, which leaves only GPS running. Only the state of the GPS provider drives availability
 * reports. queryLastLocation combines the last known GPS and network fixes with the configured
 * coordinates and the persisted cache.
 */
package location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.renroren.util.Logger;
import com.bridemex.radarbot.BuildFlags;
import com.bridemex.radarbot.Config;

/**
 * Location provider that uses Android's LocationManager API with both GPS and network updates.
 */
public class LocationManagerProvider extends LocationProvider {

    /**
     * True while networkListener is registered, so that the listener is removed only once.
     */
    private boolean networkUpdating;
    private LocationManager locationManager;

    public LocationManagerProvider(Context context) {
        super(context);
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static final String TAG = LocationManagerProvider.class.getSimpleName();

    @SuppressLint("MissingPermission")
    public static Location queryLastLocation(Context context) {
        // With no LocationManager the method returns null, without trying the coordinates or the
        // cache.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }

        Location gpsLocation = null;
        // Without the permission, that provider is skipped rather than queried.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        Location networkLocation = null;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        // Configured coordinates are used only when neither provider has a last known fix, and
        // they are stamped with the current time.
        double[] coordinates = Config.coordinates;
        if (coordinates != null && gpsLocation == null && networkLocation == null) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(coordinates[0]);
            location.setLongitude(coordinates[1]);
            location.setTime(System.currentTimeMillis());
            return location;
        }

        if (gpsLocation != null) {
            // The newer fix wins and ties go to network, for example if both have time 5000 the
            // network location is returned.
            if (networkLocation != null && gpsLocation.getTime() <= networkLocation.getTime()) {
                return networkLocation;
            } else {
                return gpsLocation;
            }
        } else if (networkLocation != null) {
            return networkLocation;
        }

        // Neither provider has a fix and no coordinates are set, so the cache is returned; it is
        // null if nothing was ever stored.
        return getCachedLocation(context);
    }

    private final LocationListener gpsListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // The first location from either provider ends the network updates
            if (networkUpdating) {
                stopNetworkUpdates();
            }
            // Every location, from either provider, goes to the base class, which also caches and
            // broadcasts it.
            notifyLocationChanged(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (BuildFlags.DEBUG_BUILD) {
                Logger.logVerbose(TAG, "onProviderDisabled: " + provider);
            }
            // Network provider state is ignored here; only GPS changes availability.
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                notifyAvailabilityChanged(false);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (BuildFlags.DEBUG_BUILD) {
                Logger.logVerbose(TAG, "onProviderEnabled: " + provider);
            }
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                notifyAvailabilityChanged(true);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (BuildFlags.DEBUG_BUILD) {
                Logger.logVerbose(TAG, "onStatusChange: " + provider + "," + status);
            }
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                // Availability is true only for the AVAILABLE status, so both out-of-service and
                // temporarily-unavailable report false.
                notifyAvailabilityChanged(status == android.location.LocationProvider.AVAILABLE);
            }
        }
    };

    private final LocationListener networkListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // Network fixes are routed through the GPS listener so that the first one also stops
            // network updates.
            gpsListener.onLocationChanged(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    @SuppressLint("MissingPermission")
    private void startNetworkUpdates() {
        Log.d("LOC", "startNetworkUpdates()");
        // Uses the same interval and smallest displacement as GPS; this class never uses the
        // fastest interval or the priority.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, getInterval(), getSmallestDisplacement(), networkListener);
        networkUpdating = true;
    }

    private void stopNetworkUpdates() {
        Log.d("LOC", "stopNetworkUpdates()");
        locationManager.removeUpdates(networkListener);
        networkUpdating = false;
    }

    @SuppressLint("MissingPermission")
    @Override
    public Location getLastLocation() {
        // Unlike the base version, which returns only the cache, this checks the providers first.
        return queryLastLocation(getContext());
    }

    @SuppressLint("MissingPermission")
    @Override
    public void startUpdates() {
        try {
            // If GPS registration throws, network updates are never started; initialization is
            // reported as failed and the exception propagates to the caller.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, getInterval(), getSmallestDisplacement(), gpsListener);
            startNetworkUpdates();
            notifyInitialized(true, null);
        } catch (Exception e) {
            notifyInitialized(false, e);
            throw e;
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    public void stopUpdates() {
        locationManager.removeUpdates(gpsListener);
        // Checked because the first fix may already have removed the network listener.
        if (networkUpdating) {
            stopNetworkUpdates();
        }
    }
}
