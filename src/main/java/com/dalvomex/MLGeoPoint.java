/*
 * Holds a mutable pair of latitude and longitude with value equality. The no-argument constructor
 * gives 0, 0 until the setters run.
 */
package com.dalvomex;

/**
 * A point on the earth, in degrees. Encoded as {"__type":"GeoPoint","latitude":…,"longitude":…}.
 */
public class MLGeoPoint {
    private double latitude;
    private double longitude;

    public MLGeoPoint() {
    }

    public MLGeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * Setters change equality and the hash, so changing a point that is used as a hash key loses
     * it.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /** Equal by latitude and longitude, so an unchanged cloud config value counts as unchanged. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MLGeoPoint)) {
            return false;
        }
        MLGeoPoint other = (MLGeoPoint) o;
        // Double.compare makes NaN equal to NaN and tells 0.0 apart from -0.0, so equality is
        // reflexive for every value.
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode works on the same bit patterns that Double.compare uses, which keeps
        // hashCode consistent with equals.
        return java.util.Arrays.hashCode(new double[]{latitude, longitude});
    }

    @Override
    public String toString() {
        return "MLGeoPoint[" + latitude + ", " + longitude + "]";
    }
}
