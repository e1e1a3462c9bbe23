/*
 * Stand-in for AMap's location SDK (old API, com.amap.api.location), which no package registry
 * serves. The fixes come from Android's LocationManager; the city and province that AMap's
 * servers would name come from the stand-in's city table (com.amap.api.services.core.CityTable).
 * Only the members this app calls.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Hands location requests on to Android's LocationManager and delivers each fix on the main
 * thread as an AMapLocation. AMap's network provider "lbs" is Android's network provider; with
 * setGpsEnable(true) each request also listens to GPS. As AMap's, there is one proxy (of the
 * application) until destory(), and a listener's new request replaces its old one.
 */
public class LocationManagerProxy {
    private static final String TAG = "LocationManagerProxy";
    private static final String AMAP_NETWORK = "lbs";

    private static LocationManagerProxy instance;

    private final Context context;
    private final LocationManager locationManager;
    private final List<Request> requests = new ArrayList<Request>();
    private boolean gpsEnable = false;

    private LocationManagerProxy(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The application's proxy over the system's LocationManager. */
    public static synchronized LocationManagerProxy getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new LocationManagerProxy(app);
        }
        return instance;
    }

    public void requestLocationUpdates(String provider, long minTime, float minDistance,
            AMapLocationListener listener) {
        removeUpdates(listener);
        String androidProvider = AMAP_NETWORK.equals(provider)
                ? LocationManager.NETWORK_PROVIDER : provider;
        start(new Request(listener, androidProvider, minTime, minDistance, false));
        if (gpsEnable && !LocationManager.GPS_PROVIDER.equals(androidProvider)) {
            start(new Request(listener, LocationManager.GPS_PROVIDER, minTime, minDistance, true));
        }
    }

    /** Whether requests also listen to GPS; false stops the GPS part of running requests. */
    public void setGpsEnable(boolean enable) {
        gpsEnable = enable;
        if (enable) {
            List<Request> added = new ArrayList<Request>();
            for (Request r : requests) {
                if (!r.forGps && !LocationManager.GPS_PROVIDER.equals(r.provider)
                        && !hasGpsPart(r.listener)) {
                    added.add(new Request(r.listener, LocationManager.GPS_PROVIDER, r.minTime,
                            r.minDistance, true));
                }
            }
            for (Request r : added) {
                start(r);
            }
        } else {
            Iterator<Request> it = requests.iterator();
            while (it.hasNext()) {
                Request r = it.next();
                if (r.forGps) {
                    locationManager.removeUpdates(r);
                    it.remove();
                }
            }
        }
    }

    public void removeUpdates(AMapLocationListener listener) {
        Iterator<Request> it = requests.iterator();
        while (it.hasNext()) {
            Request r = it.next();
            if (r.listener == listener) {
                locationManager.removeUpdates(r);
                it.remove();
            }
        }
    }

    /** Stops every request of this proxy (AMap's old API spells it so). */
    public void destory() {
        for (Request r : requests) {
            locationManager.removeUpdates(r);
        }
        requests.clear();
        synchronized (LocationManagerProxy.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    private boolean hasGpsPart(AMapLocationListener listener) {
        for (Request r : requests) {
            if (r.listener == listener && r.forGps) {
                return true;
            }
        }
        return false;
    }

    private void start(Request r) {
        if (locationManager == null) {
            return;
        }
        try {
            locationManager.requestLocationUpdates(r.provider, r.minTime, r.minDistance, r,
                    Looper.getMainLooper());
            requests.add(r);
        } catch (SecurityException e) {
            Log.w(TAG, "no location permission for " + r.provider, e);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "no location provider " + r.provider, e);
        }
    }

    private static final class Request implements LocationListener {
        final AMapLocationListener listener;
        final String provider;
        final long minTime;
        final float minDistance;
        final boolean forGps;

        Request(AMapLocationListener listener, String provider, long minTime, float minDistance,
                boolean forGps) {
            this.listener = listener;
            this.provider = provider;
            this.minTime = minTime;
            this.minDistance = minDistance;
            this.forGps = forGps;
        }

        @Override
        public void onLocationChanged(Location location) {
            listener.onLocationChanged(new AMapLocation(location));
        }

        @Override
        public void onProviderDisabled(String provider) {
            listener.onProviderDisabled(provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            listener.onProviderEnabled(provider);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onStatusChanged(String provider, int status, Bundle extras) {
            listener.onStatusChanged(provider, status, extras);
        }
    }
}
