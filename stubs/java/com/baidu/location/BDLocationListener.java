/*
 * STAND-IN, not the real thing: a device-only replacement for the outside Baidu location SDK
 * (com.baidu.location). LocationClient reports the position Android's LocationManager already
 * knows (last known fix of the network and GPS providers) as a GPS result (61), or
 * TypeCriteriaException (62) when it knows none, so the caller's own fallbacks run. Results are
 * delivered on the main Looper. No network service is contacted.
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);

    void onReceivePoi(BDLocation poiLocation);
}
