package raldano.freightpublisher;

import android.app.Application;

import com.amap.api.location.AMapLocation;

import raldano.freightpublisher.dao.FileUtils;
import raldano.freightpublisher.net.SingletonRequestQueue;

/**
 * The application: the saved session (through FileUtils), the network state seen at start and the
 * last location fix, which the map stores.
 */
public class FreightPublisherApp extends Application {
    private static final double EARTH_RADIUS_KM = 6371.0;

    /**
     * The last location fix, null until one arrives.
     */
    public AMapLocation myLocation;

    private boolean mNetState;

    @Override
    public void onCreate() {
        super.onCreate();
        SingletonRequestQueue.init(this);
    }

    public String getLoginId() {
        return FileUtils.getInstance(this).getLoginID();
    }

    public String getTelephone() {
        return FileUtils.getInstance(this).getLoginTel();
    }

    public String getUserState() {
        return FileUtils.getInstance(this).getUserState();
    }

    public void setUserState(String userState) {
        FileUtils.getInstance(this).setUserState(userState);
    }

    public String getUserType() {
        return FileUtils.getInstance(this).getUserType();
    }

    public String getUnreadMsgCnt() {
        return FileUtils.getInstance(this).getUnreadMsgCnt();
    }

    public void setUnreadMsgCnt(String msgCnt) {
        FileUtils.getInstance(this).setUnreadMsgCnt(msgCnt);
    }

    public void setNetState(boolean netState) {
        mNetState = netState;
    }

    /**
     * Distance in km from myLocation to a position given as the text "(lng,lat)"; negative when
     * there is no fix or the text is not such a position.
     */
    public double gps2km(String position) {
        if (myLocation == null || position == null) {
            return -1;
        }
        String[] parts = position.trim().replace("(", "").replace(")", "").split(",");
        if (parts.length != 2) {
            return -1;
        }
        double lng, lat;
        try {
            lng = Double.parseDouble(parts[0].trim());
            lat = Double.parseDouble(parts[1].trim());
        } catch (NumberFormatException e) {
            return -1;
        }
        double lat1 = Math.toRadians(myLocation.getLatitude());
        double lat2 = Math.toRadians(lat);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(lng - myLocation.getLongitude());
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
