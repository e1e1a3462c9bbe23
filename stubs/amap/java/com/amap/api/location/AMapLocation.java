/*
 * Stand-in for AMap's location SDK (old API, com.amap.api.location), which no package registry
 * serves. The fixes come from Android's LocationManager; the city and province that AMap's
 * servers would name come from the stand-in's city table (com.amap.api.services.core.CityTable).
 * Only the members this app calls.
 */
package com.amap.api.location;

import android.location.Location;

import com.amap.api.services.core.CityTable;

/**
 * An Android fix with the city and province it lies in: "" for both when it is near no city of
 * the table.
 */
public class AMapLocation extends Location {
    private String city = "";
    private String province = "";

    public AMapLocation(Location location) {
        super(location);
        CityTable.City c = CityTable.nearest(location.getLatitude(), location.getLongitude());
        if (c != null) {
            city = c.getFullName();
            province = c.province;
        }
    }

    public String getCity() {
        return city;
    }

    public String getProvince() {
        return province;
    }
}
