/*
 * Stand-in for AMap's search SDK class com.amap.api.services.core.LatLonPoint (old API), which no
 * package registry serves. Only the members this app calls.
 */
package com.amap.api.services.core;

/**
 * A point given by latitude and longitude in degrees.
 */
public class LatLonPoint {
    private double latitude;
    private double longitude;

    public LatLonPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
