/*
 * Stand-in for AMap's search SDK (old API, com.amap.api.services.geocoder), which no package
 * registry serves; AMap's geocoder is its server, here replaced by the stand-in's city table
 * (com.amap.api.services.core.CityTable). Only the members this app calls.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

/**
 * One answer of the geocoder: the full address, its province and city, and its position.
 */
public class GeocodeAddress {
    private String formatAddress;
    private String province;
    private String city;
    private LatLonPoint latLonPoint;

    public GeocodeAddress(String formatAddress, String province, String city,
            LatLonPoint latLonPoint) {
        this.formatAddress = formatAddress;
        this.province = province;
        this.city = city;
        this.latLonPoint = latLonPoint;
    }

    public String getFormatAddress() {
        return formatAddress;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }
}
