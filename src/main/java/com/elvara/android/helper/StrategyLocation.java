/*
 * Combines a native location fix with a cell-base location lookup and delivers one chosen point to
 * a listener. getLocationWithBaseChecking starts the native request, a background thread for the
 * cell lookup, and a one-shot timer that gives up on the cell lookup after 5 s, or 10 s when the
 * native request uses GPS. Each path marks its own completion flag and calls prepareResult. Only
 * the call that finds both flags set compares the new points with the ones stored in
 * KKPreferenceManager, stores the new ones, picks a point and notifies the listener. The cell
 * thread and the timer both lock this instance, so only the first of them records the cell result.
 */
package com.elvara.android.helper;

import android.content.Context;

import com.elvara.android.KKPreferenceManager;
import com.elvara.common.location.GeoPoint;
import com.elvara.common.log.Log;
import com.elvara.common.log.LogS;

import java.util.Timer;
import java.util.TimerTask;

public class StrategyLocation {
    public static final int ONE_BASE_DISTANCE = 5 * 1000;
    public static final int INVALID_DISTANCE = -1;

    private static final String TAG = "StrategyLocation";

    private static final int GOOGLE_HTTP_LOC_TIMEOUT = 5 * 1000;

    private boolean _isLocationGettingEnd;
    private boolean _isBaseGettingEnd;

    private GeoPoint mBaseGeoPoint;
    private GeoPoint mNativeGeoPoint;

    private StrategyLocationResultListener mLocationResult;

    private Timer mTimerForHttp;

    /**
     * Receives the chosen point, which may be a stored fallback and may still be null.
     */
    public interface StrategyLocationResultListener {
        public void onGotLocation(GeoPoint geo);
    }

    /**
     * Returns whether the native request uses GPS. Resetting both flags here means a second call
     * restarts the wait, and the listener field is overwritten by the latest caller.
     */
    public boolean getLocationWithBaseChecking(final Context context,
            StrategyLocationResultListener result) {
        boolean useGps;
        Log.v(TAG, "action:getLocationWithBaseChecking");
        this.mLocationResult = result;
        this._isBaseGettingEnd = false;
        this._isLocationGettingEnd = false;
        NativeLocation nativeLocation = new NativeLocation(context);
        useGps = nativeLocation.getLocation(context,
                new NativeLocation.LocationResultListener() {
                    @Override
                    public void gotLocation(GeoPoint geo, boolean isNativeLatest) {
                        _isLocationGettingEnd = true;
                        mNativeGeoPoint = geo;
                        prepareResult(isNativeLatest);
                    }
                });

        int timeOut = GOOGLE_HTTP_LOC_TIMEOUT;
        // The extra 5 s gives the cell lookup as long as a GPS fix may take.
        if (useGps) {
            timeOut += GOOGLE_HTTP_LOC_TIMEOUT;
        }
        final Timer timer = new Timer();
        mTimerForHttp = timer;
        mTimerForHttp.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Cancelling the one-shot timer from inside its task ends the timer thread
                        // once it has fired.
                        timer.cancel();
                        synchronized (StrategyLocation.this) {
                        if (!_isBaseGettingEnd) {
                            if (Log.isVerboseEnabled()) {
                                Log.v(TAG, "=============================");
                                Log.v(TAG, "Time out for Google http loc resp");
                                Log.v(TAG, "=============================");
                            }
                            // A timeout counts as finished with no cell point, so prepareResult
                            // can still go ahead with the native point alone.
                            mBaseGeoPoint = null;
                            _isBaseGettingEnd = true;
                            prepareResult(false);
                        }
                        }
                }
            }, timeOut);

        new Thread() {
            @Override
            public void run() {
                GeoPoint bPoint = LocationHelper.getCellLocation(context);
                synchronized (StrategyLocation.this) {
                // If the timer already ended the wait, this late cell point is dropped and not
                // stored.
                if (!_isBaseGettingEnd) {
                    mBaseGeoPoint = bPoint;
                    _isBaseGettingEnd = true;
                    prepareResult(false);
                } else {
                    Log.v(TAG, "Google http loc resp delayed");
                }
                }
             }
        }.start();
        return useGps;
    }

    /**
     * isFromGps is true only when the native callback reports a latest fix; the cell thread and
     * the timer always pass false, so whichever path finishes last decides this value.
     */
    private void prepareResult(boolean isFromGps) {
        if (Log.isVerboseEnabled()) {
            Log.v(TAG,
                    "action:prepareResult - baseGeoPoint:" + mBaseGeoPoint
                            + ", locationGeoPoint:" + mNativeGeoPoint);
            LogS.v(TAG,
                    "action:prepareResult - baseGeoPoint:" + mBaseGeoPoint
                            + ", locationGeoPoint:" + mNativeGeoPoint);
        }
        if (_isLocationGettingEnd && _isBaseGettingEnd) {
            GeoPoint mGeo;

            // -2 means the new point is missing, -1 means nothing was stored before, and 0 or more
            // is a real distance; only the sign is used below.
            double baseDistance = -2;
            double nativeDistance = -2;
            GeoPoint oldBaseGeoPoint = KKPreferenceManager
                    .getLatestBaseLocationGeo();
            GeoPoint oldNativeGeoPoint = KKPreferenceManager
                    .getLastestNativeLocationGeo();

            // 1. 计算出距离上次拿到的基站定位的距离，存储本次的。
            if (oldBaseGeoPoint == null) {
                baseDistance = -1;
            } else if (mBaseGeoPoint != null) {
                baseDistance = LocationHelper.getDistance(oldBaseGeoPoint, mBaseGeoPoint);
            }
            // The new point is stored even when it is null, so a missed lookup clears the history
            // for the next call.
            KKPreferenceManager.setLatestBaseLocationGeo(mBaseGeoPoint);

            // 2. 计算出距离上次拿到的gps或网络定位的距离，存储本次的。
            if (oldNativeGeoPoint == null) {
                nativeDistance = -1;
            } else if (mNativeGeoPoint != null) {
                nativeDistance = LocationHelper.getDistance(oldNativeGeoPoint, mNativeGeoPoint);
            }
            KKPreferenceManager.setLastestNativeLocationGeo(mNativeGeoPoint);

            Log.v(TAG, "Distance with history - baseDistance:" + baseDistance + ", nativeDistance:" + nativeDistance);
            LogS.v(TAG, "Distance with history - baseDistance:" + baseDistance + ", nativeDistance:" + nativeDistance);


            // 3. 本次是第一次定位，使用gps/网络地位的返回
            if (nativeDistance == -1 && baseDistance == -1 && mNativeGeoPoint != null) {
                Log.v(TAG, "Strategy 1: use native");
                mGeo = mNativeGeoPoint;
            // 4. 上次有gps定位返回
            } else if (nativeDistance >= 0) {
                Log.v(TAG, "Strategy 2: use native");
                mGeo = mNativeGeoPoint;
            // 5. 经过基站定位查询
            } else if (isFromGps && baseDistance >= 0) {
                Log.v(TAG, "Strategy 3: use base");
                mGeo = mBaseGeoPoint;
            // 6. 使用网络或gps定位结果
            } else if (mNativeGeoPoint != null) {
                mGeo = mNativeGeoPoint;
            // 7. 使用基站查询结果
            } else {
                mGeo = mBaseGeoPoint;
            }

            if (mGeo == null) {
                Log.d(TAG, "Unexpected: Have not gotten native and base location, have to use remembered latest location.");
            }
            // An invalid or null choice falls back to the overall latest point from preferences
            // instead of reaching the listener.
            if (!LocationHelper.isValidGeoPoint(mGeo)) {
                mGeo = KKPreferenceManager.getOverallLastestLocationGeo();
            // 存储静态的最新的经纬度信息，可能被其他模块使用
            } else if (!isFromGps) {
                Log.v(TAG, "To update overall latest geo");
                KKPreferenceManager.setOverallLastestLocationGeo(mGeo);
            }

            if (mLocationResult != null) {
                mLocationResult.onGotLocation(mGeo);
            }
            Log.d(TAG, "Strategy取位置策略经纬度结果:" + mGeo);

        } else {
            Log.v(TAG, "Not go on - _isLocationGettingEnd:" + _isLocationGettingEnd + ", _isBaseGettingEnd:" + _isBaseGettingEnd);
        }
    }
}
