/*
 * STAND-IN, not the real thing: a device-only replacement for the outside Baidu location SDK
 * (com.baidu.location). LocationClient reports the position Android's LocationManager already
 * knows (last known fix of the network and GPS providers) as a GPS result (61), or
 * TypeCriteriaException (62) when it knows none, so the caller's own fallbacks run. Results are
 * delivered on the main Looper after FIX_MILLIS, as a fix takes time. No network service is
 * contacted.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    /** The time a location request takes before its answer. */
    private static final long FIX_MILLIS = 500;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started = false;

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public boolean isStarted() {
        return started;
    }

    /** Starts the client and asks for a first location. */
    public void start() {
        started = true;
        requestLocation();
    }

    public void stop() {
        started = false;
    }

    /** Posts the current location to the listeners on the main Looper. */
    public void requestLocation() {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                BDLocation location = currentLocation();
                for (BDLocationListener listener : listeners) {
                    listener.onReceiveLocation(location);
                }
            }
        }, FIX_MILLIS);
    }

    private BDLocation currentLocation() {
        String[] providers = option.priority == LocationClientOption.NetWorkFirst
                ? new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}
                : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            Location known = lastKnown(provider);
            if (known != null) {
                return new BDLocation(BDLocation.TypeGpsLocation, known.getLatitude(), known.getLongitude());
            }
        }
        return new BDLocation(BDLocation.TypeCriteriaException, 0, 0);
    }

    private Location lastKnown(String provider) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        try {
            return manager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            return null; // no location permission
        } catch (IllegalArgumentException e) {
            return null; // no such provider on this device
        }
    }
}
