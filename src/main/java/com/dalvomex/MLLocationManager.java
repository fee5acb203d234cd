/*
 * One-shot location lookup. It registers a listener on the best enabled provider and schedules a
 * timeout on DalvoMex's scheduled executor. Results reach the callback through
 * DalvoMex.workerThread: the first fix delivers an MLGeoPoint built from lastLocation, and the
 * timeout delivers an error if no fix arrived. lastLocation is static and shared across calls and
 * keeps the best fix by isBetterLocation's rules, so the reported point can be an earlier, better
 * fix.
 */
package com.dalvomex;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.sdk.ValueHolder;

import java.util.concurrent.TimeUnit;

final public class MLLocationManager {

    private MLLocationManager() {
    }

    /**
     * Shared by all lookups and never cleared. It holds the best fix seen so far in the process.
     */
    private static Location lastLocation = null;

    public static void getCurrentLocationInBackground(long timeoutInMilliseconds, final LocationCallback callback) {
        Criteria criteria = new Criteria();
        // With no accuracy or power requirement, any enabled provider can be chosen.
        criteria.setAccuracy(Criteria.NO_REQUIREMENT);
        criteria.setPowerRequirement(Criteria.NO_REQUIREMENT);
        getCurrentLocationInBackground(timeoutInMilliseconds, criteria, callback);
    }

    /**
     * Get the current location by using specific criteria.
     */
    public static void getCurrentLocationInBackground(long timeoutInMilliseconds, Criteria criteria,
                                                      final LocationCallback callback) {

        DalvoMex.checkContext();

        // A flag shared by the listener and the timeout task. It tells the timeout whether a fix
        // already came.
        final ValueHolder<Boolean> locationReceived = new ValueHolder<Boolean>();
        locationReceived.setValue(false);

        final LocationManager locationManager = (LocationManager) DalvoMex.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);

        final LocationListener locationListener = new LocationListener() {

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }

            public void onLocationChanged(Location location) {
                if (location != null) {

                    // If the new fix is not better, the callback still fires but reports the
                    // earlier stored fix.
                    if (isBetterLocation(location, lastLocation)) {
                        lastLocation = location;
                    }
                    locationReceived.setValue(true);
                    // The listener is removed after the first fix, so each call delivers at most
                    // one fix through this path.
                    locationManager.removeUpdates(this);
                    DalvoMex.workerThread.post(new Runnable() {
                        @Override
                        public void run() {
                            MLGeoPoint point = new MLGeoPoint(lastLocation.getLatitude(), lastLocation.getLongitude());
                            callback.internalDone(point, null);
                        }
                    });
                }
            }
        };

        // Always removes the listener after the timeout. If no fix came, the callback gets a
        // timeout error on the main thread through workerThread.
        DalvoMex.getScheduledExecutor().schedule(new Runnable() {
            public void run() {
                locationManager.removeUpdates(locationListener);
                // If a fix already came, the timeout only removes the listener, which was already
                // removed.
                if (locationReceived.getValue() == false) {
                    DalvoMex.workerThread.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.internalDone(null, MLExceptionHandler.queryLocationTimeout("Fetch location time out."));
                        }
                    });

                }
            }
        }, timeoutInMilliseconds, TimeUnit.MILLISECONDS);

        // Only enabled providers are considered. If none is found, no updates are requested, and
        // only the timeout error ever reaches the callback.
        String providerFound = locationManager.getBestProvider(criteria, true);

        if (providerFound != null) {
            // A minimum time and distance of 0 ask for updates as often as possible. Without a
            // Looper argument, the calling thread must have a Looper.
            locationManager.requestLocationUpdates(providerFound, 0, 0, locationListener);
        }
    }

    private static boolean isBetterLocation(Location location, Location currentBestLocation) {
        // Two minutes in milliseconds, matching Location.getTime(), which is in milliseconds.
        final int TWO_MINUTES = 1000 * 60 * 2;

        if (currentBestLocation == null) {
            return true;
        }

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;

        // Any fix more than two minutes newer wins, whatever its accuracy. For example, a fix 3
        // minutes newer replaces a more accurate old one.
        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Accuracy is a radius in meters, so a larger value is worse. The cast truncates: 10.7
        // minus 10.2 gives 0, which counts as equal.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        boolean isFromSameProvider = areProvidersEqual(location.getProvider(),
                currentBestLocation.getProvider());

        // For example, a fix 1 minute newer with accuracy 50 against 30 gives a delta of 20. That
        // is less accurate but not significantly so, so it wins only when both fixes come from the
        // same provider.
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Null-safe equality: two null providers count as equal.
     */
    private static boolean areProvidersEqual(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

}
