/*
 * Stand-in for AMap's search SDK (old API, com.amap.api.services.geocoder), which no package
 * registry serves; AMap's geocoder is its server, here replaced by the stand-in's city table
 * (com.amap.api.services.core.CityTable). Only the members this app calls.
 */
package com.amap.api.services.geocoder;

import java.util.List;

/**
 * The answer to one GeocodeQuery.
 */
public class GeocodeResult {
    private GeocodeQuery query;
    private List<GeocodeAddress> addresses;

    public GeocodeResult(GeocodeQuery query, List<GeocodeAddress> addresses) {
        this.query = query;
        this.addresses = addresses;
    }

    public GeocodeQuery getGeocodeQuery() {
        return query;
    }

    public List<GeocodeAddress> getGeocodeAddressList() {
        return addresses;
    }
}
