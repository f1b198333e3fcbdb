/*
 * Supplies locations from the fused location client and reports them through the base class's
 * notify methods. The constructor asks for the last known location at once and reports that
 * location, or a fallback, as a location change. startUpdates registers one callback with a
 * request that is built once from the base class settings, and it reports whether that
 * registration succeeded as initialization. stopUpdates removes the same callback. Availability
 * changes, and the newest location of each batch, pass through the callback to the base class.
 */
package location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.renroren.util.Logger;
import com.bridemex.radarbot.BuildFlags;
import com.bridemex.radarbot.Config;

import java.util.Iterator;

/**
 * Location provider that uses google's Fused Location provider api.
 */
public class FusedLocationProvider extends LocationProvider {

    private static final String TAG = FusedLocationProvider.class.getSimpleName();

    private FusedLocationProviderClient fusedClient;

    public FusedLocationProvider(Context context) {
        super(context);
        this.fusedClient = LocationServices.getFusedLocationProviderClient(context);
        requestLastLocation();
    }

    /**
     * Fallback order is the fused result, then the base getLastLocation (the persisted cache),
     * then the configured coordinates. A failed task reports nothing and is only logged.
     */
    private void onLastLocation(Task<Location> task) {
        Location location = null;
        if (task.isSuccessful()) {
            location = task.getResult();
            if (location == null) {
                location = getLastLocation();
            }

            // Index 0 is read as latitude and index 1 as longitude. They are used only when no
            // other location exists, and they are stamped with the current time.
            double[] coordinates = Config.coordinates;
            if (coordinates != null && location == null) {
                location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(coordinates[0]);
                location.setLongitude(coordinates[1]);
                location.setTime(System.currentTimeMillis());
            }

            if (location != null) {
                notifyLocationChanged(location);
            }
        }

        if (BuildFlags.DEBUG_BUILD) {
            if (location != null) {
                Logger.logVerbose(TAG, "Last location: " + location);
            } else {
                Logger.logVerbose(TAG, "Last location not found");
            }
        }
    }

    private void onLocationTask(Task<Void> task) {
        notifyInitialized(task.isSuccessful(), task.getException());
    }

    @SuppressLint("MissingPermission")
    private void requestLastLocation() {
        try {
            // Without location permission the SecurityException is swallowed and no last location
            // is reported.
            fusedClient.getLastLocation().addOnCompleteListener(task -> onLastLocation(task));
        } catch (SecurityException e) /* don't have location permission */ {
        }
    }

    private LocationRequest locationRequest;

    private LocationRequest buildRequest() {
        // Built on the first startUpdates and cached, so changes to interval, displacement or
        // priority made after that call do not reach this request.
        if (locationRequest == null) {
            LocationRequest lr = new LocationRequest();
            lr.setInterval(getInterval());
            lr.setFastestInterval(getFastestInterval());
            lr.setSmallestDisplacement(getSmallestDisplacement());
            // Maps the base priority to a fused constant, for example the default 2 becomes
            // balanced power accuracy.
            lr.setPriority(toPriority(getPriority()));
            locationRequest = lr;
        }
        return locationRequest;
    }

    /**
     * A single instance is kept so that stopUpdates removes exactly the callback that startUpdates
     * registered.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            if (BuildFlags.DEBUG_BUILD) {
                Logger.logVerbose(TAG, locationAvailability.toString());
            }
            notifyAvailabilityChanged(locationAvailability.isLocationAvailable());
        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult == null) {
                return;
            }
            // In debug builds, batches with more than one location are logged in full; only the
            // newest location is reported.
            if (BuildFlags.DEBUG_BUILD && locationResult.getLocations().size() > 1) {
                StringBuilder sb = new StringBuilder();
                sb.append("{\n");
                Iterator<Location> iterator = locationResult.getLocations().iterator();
                while (iterator.hasNext()) {
                    sb.append(iterator.next());
                    sb.append('\n');
                }
                sb.append('}');
                Logger.logVerbose("LOCATIONS", sb.toString());
            }
            notifyLocationChanged(locationResult.getLastLocation());
        }
    };

    @SuppressLint("MissingPermission")
    @Override
    public void startUpdates() {
        // The completion listener reports whether registration succeeded, not whether any location
        // arrived.
        fusedClient.requestLocationUpdates(buildRequest(), locationCallback, null).addOnCompleteListener(task -> onLocationTask(task));
    }

    @Override
    public void stopUpdates() {
        fusedClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Maps the provider's priority (1 high accuracy, 2 balanced, 3 low power, 4 no power) to the
     * fused location priority.
     */
    static int toPriority(int priority) {
        switch (priority) {
            case 1:
                return LocationRequest.PRIORITY_HIGH_ACCURACY;

            case 2:
                return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;

            case 3:
                return LocationRequest.PRIORITY_LOW_POWER;

            case 4:
                return LocationRequest.PRIORITY_NO_POWER;
        }
        // Any value outside 1 to 4, for example 0 or 5, falls back to balanced power accuracy.
        return LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    }
}
