/*
 * Part of the stand-ins for AMap's location and search SDKs (old API), which no package registry
 * serves: the small table of big Chinese cities that the stand-in location fix and the stand-in
 * geocoder answer from, in place of AMap's servers.
 */
package com.amap.api.services.core;

/**
 * Big Chinese cities with the approximate position of their centre. Names are matched with or
 * without the trailing "市".
 */
public final class CityTable {

    /** A fix farther than this from every city centre belongs to no known city. */
    public static final double MAX_DISTANCE_KM = 250;

    /** One city: short name ("北京"), full name ("北京市"), province and centre. */
    public static final class City {
        public final String name;
        public final String province;
        public final double latitude;
        public final double longitude;

        City(String name, String province, double latitude, double longitude) {
            this.name = name;
            this.province = province;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public String getFullName() {
            return name + "市";
        }

        /** Province and city as an address prefix, the city once for a municipality. */
        public String getAddressPrefix() {
            return province.equals(getFullName()) ? province : province + getFullName();
        }
    }

    private static final City[] CITIES = {
        new City("北京", "北京市", 39.9042, 116.4074),
        new City("上海", "上海市", 31.2304, 121.4737),
        new City("广州", "广东省", 23.1291, 113.2644),
        new City("深圳", "广东省", 22.5431, 114.0579),
        new City("天津", "天津市", 39.3434, 117.3616),
        new City("重庆", "重庆市", 29.5630, 106.5516),
        new City("成都", "四川省", 30.5728, 104.0668),
        new City("武汉", "湖北省", 30.5928, 114.3055),
        new City("杭州", "浙江省", 30.2741, 120.1551),
        new City("南京", "江苏省", 32.0603, 118.7969),
        new City("西安", "陕西省", 34.3416, 108.9398),
        new City("郑州", "河南省", 34.7466, 113.6254),
        new City("沈阳", "辽宁省", 41.8057, 123.4315),
        new City("青岛", "山东省", 36.0671, 120.3826),
        new City("长沙", "湖南省", 28.2282, 112.9388),
        new City("苏州", "江苏省", 31.2990, 120.5853),
    };

    private CityTable() {
    }

    /** The city called name ("北京" or "北京市"), or null. */
    public static City find(String name) {
        if (name == null) {
            return null;
        }
        String n = name.trim();
        if (n.endsWith("市")) {
            n = n.substring(0, n.length() - 1);
        }
        for (City c : CITIES) {
            if (c.name.equals(n)) {
                return c;
            }
        }
        return null;
    }

    /**
     * The city an address starts with, after an optional province: "广州市天河路" and
     * "广东省广州天河路" give 广州; a bare short name ("广州天河路") counts only when loose is true.
     * Null when none.
     */
    public static City findPrefix(String address, boolean loose) {
        if (address == null) {
            return null;
        }
        String a = address.trim();
        for (City c : CITIES) {
            boolean withProvince = !c.province.equals(c.getFullName()) && a.startsWith(c.province);
            String rest = withProvince ? a.substring(c.province.length()) : a;
            if (rest.startsWith(c.getFullName())
                    || ((loose || withProvince) && rest.startsWith(c.name))) {
                return c;
            }
        }
        return null;
    }

    /** The city whose centre is nearest, or null when none is within MAX_DISTANCE_KM. */
    public static City nearest(double latitude, double longitude) {
        City best = null;
        double bestKm = MAX_DISTANCE_KM;
        for (City c : CITIES) {
            double km = distanceKm(latitude, longitude, c.latitude, c.longitude);
            if (km <= bestKm) {
                bestKm = km;
                best = c;
            }
        }
        return best;
    }

    /** Great-circle distance in kilometres. */
    public static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371.0 * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }
}
