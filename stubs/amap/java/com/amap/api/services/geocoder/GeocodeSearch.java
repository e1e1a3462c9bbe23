/*
 * Stand-in for AMap's search SDK (old API, com.amap.api.services.geocoder), which no package
 * registry serves; AMap's geocoder is its server, here replaced by the stand-in's city table
 * (com.amap.api.services.core.CityTable). Only the members this app calls.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.CityTable;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Geocodes a city, or an address in a city, from the stand-in's city table. The answer comes
 * on the main thread to the listener with rCode 0 (success) or CODE_UNKNOWN_PLACE when the
 * table knows no such city. An address lies in the query's city unless it starts with another
 * city ("南京市..."), and gets the position of its city's centre.
 */
public class GeocodeSearch {

    /** rCode when the place is in no known city. */
    public static final int CODE_UNKNOWN_PLACE = 1;

    /** Receives the answers of GeocodeSearch. */
    public interface OnGeocodeSearchListener {
        void onGeocodeSearched(GeocodeResult result, int rCode);

        void onRegeocodeSearched(RegeocodeResult result, int rCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /** Answers the query later on the main thread through the listener. */
    public void getFromLocationNameAsyn(final GeocodeQuery query) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<GeocodeAddress> list = geocode(query);
                OnGeocodeSearchListener l = listener;
                if (l == null) {
                    return;
                }
                if (list == null) {
                    l.onGeocodeSearched(new GeocodeResult(query, new ArrayList<GeocodeAddress>()),
                            CODE_UNKNOWN_PLACE);
                } else {
                    l.onGeocodeSearched(new GeocodeResult(query, list), 0);
                }
            }
        });
    }

    /** The addresses for the query, or null when it names no known place. */
    static List<GeocodeAddress> geocode(GeocodeQuery query) {
        String name = query.getLocationName() == null ? "" : query.getLocationName().trim();
        CityTable.City city = CityTable.find(name);
        String address;
        if (city != null) {
            address = city.getAddressPrefix();
        } else {
            CityTable.City inCity = CityTable.find(query.getCity());
            city = CityTable.findPrefix(name, inCity == null);
            if (city != null) {
                address = name;
            } else if (inCity != null && name.length() > 0) {
                city = inCity;
                address = city.getAddressPrefix() + name;
            } else {
                return null;
            }
        }
        List<GeocodeAddress> list = new ArrayList<GeocodeAddress>();
        list.add(new GeocodeAddress(address, city.province, city.getFullName(),
                new LatLonPoint(city.latitude, city.longitude)));
        return list;
    }
}
