/*
 * STAND-IN, not the real thing: a device-only replacement for the outside Baidu location SDK
 * (com.baidu.location). LocationClient reports the position Android's LocationManager already
 * knows (last known fix of the network and GPS providers) as a GPS result (61), or
 * TypeCriteriaException (62) when it knows none, so the caller's own fallbacks run. Results are
 * delivered on the main Looper. No network service is contacted.
 */
package com.baidu.location;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkException = 63;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeServerError = 167;

    private final int locType;
    private final double latitude;
    private final double longitude;

    BDLocation(int locType, double latitude, double longitude) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Street address; the device stand-in knows none. */
    public String getAddrStr() {
        return null;
    }

    @Override
    public String toString() {
        return "BDLocation[type=" + locType + ", lat=" + latitude + ", lng=" + longitude + "]";
    }
}
