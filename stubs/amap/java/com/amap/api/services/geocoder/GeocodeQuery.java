/*
 * Stand-in for AMap's search SDK (old API, com.amap.api.services.geocoder), which no package
 * registry serves; AMap's geocoder is its server, here replaced by the stand-in's city table
 * (com.amap.api.services.core.CityTable). Only the members this app calls.
 */
package com.amap.api.services.geocoder;

/**
 * A place to geocode: a city name or an address, and the city to look in ("" for any).
 */
public class GeocodeQuery {
    private String locationName;
    private String city;

    public GeocodeQuery(String locationName, String city) {
        this.locationName = locationName;
        this.city = city;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getCity() {
        return city;
    }
}
