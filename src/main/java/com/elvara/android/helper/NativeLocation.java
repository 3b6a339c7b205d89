/*
 * Obtains one location fix per request. getLocation registers listeners with the platform location
 * manager for the providers found enabled and starts a five-second timer. Whichever comes first, a
 * live fix or the timer, reports to the caller's listener. The live listeners run on the Looper of
 * the thread that called getLocation, while the timer task runs on the Timer's own thread.
 * claimResult, guarded by this object's lock, picks at most one winner per request, which cancels
 * the timer and removes both listeners. On the timer path the newest last-known location is used,
 * or none.
 */
package com.elvara.android.helper;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.elvara.common.location.GeoPoint;
import com.elvara.common.log.Log;

import java.util.Timer;
import java.util.TimerTask;

public class NativeLocation {
    
    private static final String TAG = "NativeLocation";
    /**
     * Replaced on each getLocation call, so a second request made before the first finishes sends
     * any remaining result to the newer listener.
     */
    private LocationResultListener mResultListener;
    /**
     * A new Timer is made per request because a cancelled Timer cannot schedule again.
     */
    private Timer mTimerForLastLocation;
    private boolean mIsGpsEnabled = false;
    private boolean mIsNetworkEnabled = false;
    private boolean mIsOverallDisabled = false;
    /**
     * True once a listener or the timer task has claimed the current request. It is read and
     * written only under this object's lock, through claimResult and the block at the start of
     * getLocation.
     */
    private boolean mIsNetworkGpsTimeout = false;
    /**
     * 1000*5 gives a delay of 5000 ms before falling back to last-known locations.
     */
    private static final int LAST_LOC_TIME_OUT = 1000*5;

    private final LocationManager mLocationManager;

    // initialize location manager
    public NativeLocation(Context context) {
        mLocationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Called at most once per getLocation request: on the Looper thread for a live fix, or on the
     * timer thread for the fallback.
     */
    public interface LocationResultListener {
        /**
         * Gives you the location when you get it, in geographic coordinate system.
         * The flag is true when the point comes from a last known location.
         */
        public void gotLocation(GeoPoint gp, boolean lastLocation);
    }

    /**
     * Returns true when neither provider is enabled. The listener is still called after the
     * timeout, and in that case it gets a null point and false, since no last-known location is
     * read.
     */
    public boolean getLocation(Context context,
            LocationResultListener result) {
        mResultListener = result;
        // The old timer is cancelled before the claim flag is cleared, so a fallback task from an
        // earlier request that has not yet run is dropped rather than claiming this one.
        synchronized (this) {
            if (mTimerForLastLocation != null) {
                mTimerForLastLocation.cancel();
            }
            mIsNetworkGpsTimeout = false;
        }
        mIsOverallDisabled = false;
        // exceptions will be thrown if provider is not permitted.
        try {
            // If the check throws, the flag keeps its value from the previous call, which is false
            // before any call.
            mIsNetworkEnabled = mLocationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        // note when no provider is enabled
        if (!mIsGpsEnabled && !mIsNetworkEnabled) {
            Log.w(TAG,"Both gps & network are not enabled");
            mIsOverallDisabled = true;
        }

        if (mIsGpsEnabled) {
            Log.v(TAG,"GPS enabled, to get now");
            // A minimum time and distance of 0 ask for updates as often as the provider produces
            // them; only the first claimed one is used.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    0, 0, locationListenerGps);
        }

        if (mIsNetworkEnabled) {
            Log.v(TAG,"Network enabled, to get now");
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    0, 0, locationListenerNetwork);
        }
        
        int timeOut = LAST_LOC_TIME_OUT;
        
        if (mIsOverallDisabled) {
            timeOut = LAST_LOC_TIME_OUT;
        }

        // A new Timer per call; the old one was cancelled at the start of this call.
        mTimerForLastLocation = new Timer();
        mTimerForLastLocation.schedule(new GetLastLocation(), timeOut);
        return mIsOverallDisabled;
    }

    private final LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            // Once a result has been reported, late fixes are ignored so the listener is not
            // called twice; the flag is reset by each getLocation call.
            if (claimResult()) {
                GeoPoint gp = LocationHelper.transferGeo(location);
                Log.d(TAG, "Got new GPS location - " + gp);
                
                // Cancelling the timer discards the fallback task if it has not yet run.
                mTimerForLastLocation.cancel();
                mTimerForLastLocation.purge();
                // Both listeners are removed so no more fixes arrive for this request.
                mLocationManager.removeUpdates(this);
                mLocationManager.removeUpdates(locationListenerNetwork);
                // false marks a live fix rather than a last-known one.
                mResultListener.gotLocation(gp, false);
            }

        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private final LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            if (claimResult()) {
                GeoPoint gp = LocationHelper.transferGeo(location);
                Log.d(TAG,"Got new Network location - " + gp);
                
                // Mirrors the GPS listener: the timer is dropped and both listeners are removed
                // before reporting.
                mTimerForLastLocation.cancel();
                mLocationManager.removeUpdates(this);
                mLocationManager.removeUpdates(locationListenerGps);
                mResultListener.gotLocation(gp, false);
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Returns true to the first caller after getLocation clears the flag, whether that is the GPS
     * listener, the network listener or the timer task. Every later caller gets false until the
     * next request.
     */
    private synchronized boolean claimResult() {
        if (mIsNetworkGpsTimeout) {
            return false;
        }
        mIsNetworkGpsTimeout = true;
        return true;
    }

    /**
     * Runs on the Timer's thread once the timeout passes, and does nothing if a live fix has
     * already claimed the result.
     */
    private class GetLastLocation extends TimerTask {
        @Override
        public void run() {
            if (!claimResult()) {
                return;
            }
            // Cancelling from inside the running task lets this run finish and then ends the
            // timer.
            mTimerForLastLocation.cancel();
            mLocationManager.removeUpdates(locationListenerGps);
            mLocationManager.removeUpdates(locationListenerNetwork);
            Log.v(TAG,"Timeout to get gps/network location, have to get last known. ");

            Location gpsLocation = null;
            Location netLocation = null;
            // Last-known locations are read only for providers that were enabled when the request
            // started.
            if (mIsGpsEnabled) {
                gpsLocation = mLocationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (mIsNetworkEnabled) {
                netLocation = mLocationManager
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            GeoPoint gp = null;
            // if there are both values use the latest one
            if (gpsLocation != null && netLocation != null) {
                // The newer fix by time wins; on a tie, for example both at 1000 ms, the GPS fix
                // is used.
                if (gpsLocation.getTime() >= netLocation.getTime()) {
                    gp = LocationHelper.transferGeo(gpsLocation);
                    Log.v(TAG,"Found gps last known - " + gp);
                } else {
                    gp = LocationHelper.transferGeo(netLocation);
                    Log.v(TAG,"Found net last known - " + gp);
                }
            } else if (gpsLocation != null) {
                gp = LocationHelper.transferGeo(gpsLocation);
                Log.v(TAG,"Found gps last known - " + gp);
            } else if (netLocation != null) {
                gp = LocationHelper.transferGeo(netLocation);
                Log.v(TAG,"Found net last known - " + gp);
            }
            else {
                Log.d(TAG,"NOTE: No last location found");
            }

            // The flag is true only when a last-known point was found. With none, the listener
            // gets a null point and false.
            mResultListener.gotLocation(gp, gp != null);
        }
    }
}
