/*
 * STAND-IN, not the real thing: a device-only replacement for the outside Baidu location SDK
 * (com.baidu.location). LocationClient reports the position Android's LocationManager already
 * knows (last known fix of the network and GPS providers) as a GPS result (61), or
 * TypeCriteriaException (62) when it knows none, so the caller's own fallbacks run. Results are
 * delivered on the main Looper. No network service is contacted.
 */
package com.baidu.location;

public class LocationClientOption {
    public static final int NetWorkFirst = 2;

    String coorType;
    String prodName;
    int priority;
    int timeOut;

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }
}
