/*
 * Adapts the generic MLCallback to a location-specific done method that receives the geo point and
 * the error.
 */
package com.dalvomex;

import com.dalvomex.exception.MLException;

/**
 * A callback with the device's current location as a geo point.
 */
public abstract class LocationCallback extends MLCallback<MLGeoPoint> {

    /**
     * Override this function with the code you want to run after the location is known.
     *
     * @param geoPoint The current location, or null if it failed.
     * @param e        The exception raised (a timeout), or null if it succeeded.
     */
    public abstract void done(MLGeoPoint geoPoint, MLException e);

    /**
     * Final, so subclasses can only override done, and every result reaches them unchanged.
     */
    @Override
    final void internalDone(MLGeoPoint geoPoint, MLException e) {
        done(geoPoint, e);
    }
}
