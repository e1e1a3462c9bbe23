/*
 * Stand-in for AMap's location SDK (old API, com.amap.api.location), which no package registry
 * serves. The fixes come from Android's LocationManager; the city and province that AMap's
 * servers would name come from the stand-in's city table (com.amap.api.services.core.CityTable).
 * Only the members this app calls.
 */
package com.amap.api.location;

import android.location.LocationListener;

/**
 * Receives each fix of LocationManagerProxy as an AMapLocation.
 */
public interface AMapLocationListener extends LocationListener {
    void onLocationChanged(AMapLocation location);
}
