/*
 * Stand-in for AMap's search SDK (old API, com.amap.api.services.geocoder), which no package
 * registry serves; AMap's geocoder is its server, here replaced by the stand-in's city table
 * (com.amap.api.services.core.CityTable). Only the members this app calls.
 */
package com.amap.api.services.geocoder;

/**
 * The address found for a position.
 */
public class RegeocodeAddress {
    private String formatAddress;

    public RegeocodeAddress(String formatAddress) {
        this.formatAddress = formatAddress;
    }

    public String getFormatAddress() {
        return formatAddress;
    }
}
