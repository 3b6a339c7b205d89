/*
 * Sets up global state when the process starts, watches SD-card mount broadcasts, and serves
 * one-shot location requests through a single Baidu LocationClient that all callers share. Callers
 * queue a BaiduLocListener and call startGetLocation. LocationListenner passes GPS, network or
 * cached fixes to sendCallBack and sends failure types through mHandler to getLocationByKK, whose
 * StrategyLocation result comes back as type -2 or -3. sendCallBack polls the queue until it is
 * empty, so every listener waiting at that moment gets the same result once. A message delayed by
 * 6 seconds starts the same fallback if listeners are still waiting, and the low-memory callback
 * clears several static caches.
 */
package com.elvara.android;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.elvara.android.helper.AvatarCache;
import com.elvara.android.helper.BigFaceParserCache;
import com.elvara.android.helper.FriendDiscovery;
import com.elvara.android.helper.LocationHelper;
import com.elvara.android.helper.StrategyLocation;
import com.elvara.common.android.PreferenceHelper;
import com.elvara.common.location.GeoPoint;
import com.elvara.common.log.Log;
import com.elvara.common.utils.AndroidUtil;
import com.elvara.common.utils.TimeWatcher;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class KKApplication extends Application {

	// 百度定位结果类型：缓存结果
	public static final int TypeCacheLocation = 65;

	private ArrayList<Activity> mStackActivities = new ArrayList<Activity>();
	// 定位管理客户端
	private LocationClient mLocationClient = null;
	private LocationListenner mLocationListenner = null;
	
	// 存在多个任务需要回调
	private ConcurrentLinkedQueue<BaiduLocListener> mBaiduLocListeners = new ConcurrentLinkedQueue<BaiduLocListener>();

	/**
	 * Callback for one location request; sendCallBack removes the listener from the queue before
	 * calling it, so it has to be added again for the next request.
	 */
	public static interface BaiduLocListener {
		/**
		 * 
		 * @param type 结果类型（1. >=0，百度的结果；2. -2，为有KK补救的结果；3. -3，基站和其他都补救失败，全球0位置）
		 * @param location 定位结果
		 * @param geoPoint 定位后最终结果
		 */
		void onGetBDLocResult(int type, BDLocation location, GeoPoint geoPoint);
	}
	
	/**
	 * Runs on the Baidu client's callback and chooses, by result type, between delivering the fix
	 * and starting the fallback.
	 */
	public class LocationListenner implements BDLocationListener {
		/**
		 * A null location takes the same fallback path as the failure types.
		 */
		public void onReceiveLocation(BDLocation location) {
			Log.v(TAG, "baidu 定位结果: " + location);
			
			// Logs the time measured since mLocationWatcher.start() in startGetLocation.
			mLocationWatcher.show();
			
			if (location != null) {
				int type = location.getLocType();
				// Degrees are scaled to integer micro-degrees and truncated, e.g. latitude 39.9151
				// becomes 39915100.
				GeoPoint geoPoint = new GeoPoint(
						(int) (location.getLatitude() * 1E6),
						(int) (location.getLongitude() * 1E6));
				
				// GPS, network and cached results go to listeners at once. The four failure types
				// post the fallback. Any other type is only logged, which leaves listeners queued
				// until the delayed MSG_GET_LAST_KNOW runs.
				switch (type) {
				//GPS
				case BDLocation.TypeGpsLocation:
					Log.i(TAG, "Get BD Location - GPS结果: " + location.getLatitude() + ", " + location.getLongitude());
					sendCallBack(type, location, geoPoint);
					break;
				//网络定位	
				case BDLocation.TypeNetWorkLocation:
					Log.i(TAG, "Get BD Location - 网络定位结果: " + location.getLatitude() + ", " + location.getLongitude());
					sendCallBack(type, location, geoPoint);
					break;
				//缓存结果
				case TypeCacheLocation:
					Log.i(TAG, "Get BD Location - 缓存结果: " + location.getLatitude() + ", " + location.getLongitude());
					sendCallBack(type, location, geoPoint);
					break;
				//服务端定位失败
				case BDLocation.TypeServerError:
					Log.i(TAG, "Get BD Location - 服务端定位失败");
					getLastKnownLocation();
					break;
				//网络连接失败
				case BDLocation.TypeNetWorkException:
					Log.i(TAG, "Get BD Location - 网络连接失败");
					getLastKnownLocation();
					break;
				//手机定位系统不符合标准
				case BDLocation.TypeCriteriaException:
					Log.i(TAG, "Get BD Location - 手机定位系统不符合标准");
					getLastKnownLocation();
					break;
				//没有对应的结果类型
				case 0:
					Log.i(TAG, "Get BD Location - 没有对应的结果类型");
					getLastKnownLocation();
					break;
				//未定义结果类型
				default:
					Log.e(TAG, "type:" + type + " 没有使用到!!!!??");
					break;
				}
			} else {
				getLastKnownLocation();
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
	
	/**
	 * The queue is concurrent, so this may be called from any thread; a listener added twice is
	 * called twice.
	 */
	public void setBaiduLocListener(BaiduLocListener baiduLocListener) {
		mBaiduLocListeners.add(baiduLocListener);
		Log.v(TAG, "---- LocListener size - " + mBaiduLocListeners.size());
	}
	
	private TimeWatcher mLocationWatcher = new TimeWatcher(TAG, "Get BD Location", true);
	/**
	 * Only a mount does any work, and it re-runs Global.initDirs.
	 */
	private final BroadcastReceiver sdCardRec = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
				Global.initDirs();
			} else if (intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED)) {
			} else if (intent.getAction().equals("android.intent.action.ACTION_MEDIA_UNMOUNTED")) {
			} else if (intent.getAction().equals("android.intent.action.ACTION_MEDIA_BAD_REMOVAL")) {
			}
		}
	};
	
	private static final String TAG = "KKApplication";

	private static final int MSG_GET_LOC_BY_KK = 0;
	private static final int MSG_GET_LAST_KNOW = 1;
	
	/**
	 * Created without a Looper argument, so messages run on the thread that constructs the
	 * application, and both fallback messages are handled there.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_GET_LOC_BY_KK:
				getLocationByKK();
				break;
			// The emptiness check turns the timeout into a no-op when a result has already drained
			// the queue.
			case MSG_GET_LAST_KNOW:
				
				if(!mBaiduLocListeners.isEmpty()) {
					Log.v(TAG, "队列存在回调，补救定位执行了");
					getLastKnownLocation();
				}
				
				break;
			}
		}
		
	};
	
	@Override
	public void onCreate() {
		android.util.Log.d(TAG, "onCreate");
		
		// Runs first, before Global.init and before the location client is created.
		PreferenceHelper.init(getApplicationContext());
		
		TimeWatcher tw = new TimeWatcher(TAG, "Global init");
		Global.init(getApplicationContext());
		tw.show();
		
		super.onCreate();
		
		IntentFilter sdCardFilter = new IntentFilter(
				Intent.ACTION_MEDIA_MOUNTED);
		sdCardFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		sdCardFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		sdCardFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		// Media broadcasts carry a file: URI for the volume, so the filter must declare this
		// scheme or none of them match.
		sdCardFilter.addDataScheme("file");

		registerReceiver(sdCardRec, sdCardFilter);

		// 定位对象
		mLocationClient = new LocationClient(this);
		
		setLocationOption(mLocationClient);
		
		mLocationListenner = new LocationListenner();
		// Registering only wires the callback; no request is made until startGetLocation.
		mLocationClient.registerLocationListener(mLocationListenner);
	}

	private void setLocationOption(LocationClient locationClient) {
		LocationClientOption option = new LocationClientOption();
		option.setCoorType("bd09II"); // 设置返回坐标类型
		option.setProdName("KKTalk"); // 设置产品线名称
		// Network-first with a 5000 ms timeout, so the 6000 ms fallback in startGetLocation gives
		// Baidu one extra second.
		option.setPriority(LocationClientOption.NetWorkFirst); // 设置网络优先
		option.setTimeOut(5000); // 设置超时时间
		
		locationClient.setLocOption(option);
	}

	public void startGetLocation() {
		Log.v(TAG, "action:" + "startGetLocation");
		mLocationWatcher.start();
		// With the caller's listener already queued, a size of 0 or 1 means no earlier listener is
		// waiting. The client is then started on first use and asked again after that. Larger
		// sizes skip the request and wait on the one already made.
		if (mBaiduLocListeners.size() <= 1) {
			if (mLocationClient.isStarted()) {
				mLocationClient.requestLocation();
			} else {
				mLocationClient.start();
			}
		}
		
		// 如果6秒后，百度都没有回调，就进行赔偿
		mHandler.removeMessages(MSG_GET_LAST_KNOW);
		// Removing the message first resets the timer, so after repeated calls the 6 seconds count
		// from the latest call.
		mHandler.sendEmptyMessageDelayed(MSG_GET_LAST_KNOW, 6000);
		
	}

	/**
	 * Types of 0 or more are Baidu results. A valid point becomes the remembered overall location,
	 * and an invalid one is replaced by the stored point, which is null if none was ever saved.
	 */
	private void sendCallBack(int type, BDLocation baiduLoc, GeoPoint geoPoint) {
		Log.v(TAG, "执行了定位回调 - " + geoPoint);
		if (type >= 0) {
			if (LocationHelper.isValidGeoPoint(geoPoint)) {
				Log.v(TAG, "To update overall latest geo (baidu)");
				// 更新
				KKPreferenceManager.setOverallLastestLocationGeo(geoPoint);
			} else {
				Log.d(TAG, "Got invalid baidu location. Use KK remembered last overall geo");
				geoPoint = KKPreferenceManager.getOverallLastestLocationGeo();
			}
		} 

		// Each poll removes a listener before calling it, so no listener receives the same result
		// twice.
		while(! mBaiduLocListeners.isEmpty()) {
			BaiduLocListener baiduLocListener = mBaiduLocListeners.poll();;
			baiduLocListener.onGetBDLocResult(type, baiduLoc, geoPoint);
		}
	}
	
	/**
	 * Posts a message instead of calling getLocationByKK directly, so the fallback starts on the
	 * handler's thread.
	 */
	private void getLastKnownLocation() {
		mHandler.sendEmptyMessage(MSG_GET_LOC_BY_KK);
	}

	private void getLocationByKK() {
				
		Log.i(TAG, "开始进行KK定位");
		
		// A new StrategyLocation is made for each attempt. A found point is reported as -2, a
		// missing one as -3.
		StrategyLocation strategyLocation = new StrategyLocation();
		strategyLocation.getLocationWithBaseChecking(this,
				new StrategyLocation.StrategyLocationResultListener() {
					@Override
					public void onGotLocation(GeoPoint kkGeo) {
						
						if(kkGeo != null) {
							
							//KK 补救后的结果 
							sendCallBack(-2, null, kkGeo);
							
						} else {
							
							// -3 skips the validity branch in sendCallBack, so this (0, 0) point
							// is never stored.
							sendCallBack(-3, null, new GeoPoint(0, 0));
						}
					}
				});
	}
	
	public void add(Activity activity) {
	}

	public void remove(Activity activity) {
	}

	public void printAllStackActivities() {
		Log.v(TAG, "Stack activity length: " + mStackActivities.size());
		for (Activity ac : mStackActivities) {
			Log.v(TAG, "In Stack: " + ac.getLocalClassName());
		}
	}

	/**
	 * Logs each activity in mStackActivities and finishes it, in list order.
	 */
	public void finishAll() {
		Log.v(TAG, "Stack activity length: " + mStackActivities.size());
		for (Activity ac : mStackActivities) {
			Log.v(TAG, "In Stack: " + ac.getLocalClassName());
			ac.finish();
		}
	}

	@Override
	public void onTerminate() {
		Log.d(TAG, "onTerminate");
		if (mLocationClient != null && mLocationListenner != null) {
			// Stops the client before unregistering its listener.
			mLocationClient.stop();
			mLocationClient.unRegisterLocationListener(mLocationListenner);
		}
		super.onTerminate();
	}

	@Override
	public void onLowMemory() {
		Log.d(TAG, "onLowMemory");
		super.onLowMemory();
		clearCachedStaticData();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		AndroidUtil.getCurrentSdkVersion();
	}

	/**
	 * Static, so it can be called without an application instance.
	 */
	public static void clearCachedStaticData() {
		BigFaceParserCache.clearLargeCache();
		FriendDiscovery.clearLoadedData();
		AvatarCache.clearAll();
	}
}
