/*
 * Turns proximity sensor readings into near and far callbacks. Readings start only after
 * registerListener and stop with unregisterListener. Each reading is classified in the sensor
 * listener, posted as a message to mHandler, and the handler calls onIn or onOut only while the
 * stored listen mode is 1. The listener remembers the distinct values seen: once two are known the
 * larger means far and the smaller near, and before that a reading is compared with 0 and with the
 * sensor's maximum range.
 */
package com.elvara.android.components;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;

import com.elvara.android.Config;
import com.elvara.android.KKPreferenceManager;
import com.elvara.common.log.Log;

import java.util.HashMap;
import java.util.Set;

public class SensorProximity {

	private static final String TAG = "SensorProximity";
	/**
	 * Reading taken as near while fewer than two distinct values have been seen.
	 */
	private static final float IN = 0.0F;
	private static final int MSG_HORN_MODE = 102;
	private static final int MSG_PHONE_MODE = 103;
	/**
	 * Sensor maximum range, read at registration and taken as far in that early phase.
	 */
	private float out;
	private SensorManager mSensorManager;
	private Sensor mSensor;
	private SensorProximityListener mCallBack;
	/**
	 * Distinct readings seen so far, each stored as both key and value; a third distinct value
	 * resets it.
	 */
	private HashMap<Float, Float> hm = new HashMap<Float, Float>();// 以Float类型建立HashMap实例，并赋给hm

	public interface SensorProximityListener {
		public void onIn();

		public void onOut();
	}

	/**
	 * A null context leaves manager, sensor and callback null, so registerListener only logs.
	 */
	public SensorProximity(Context context, SensorProximityListener callBack) {
		if (null != context) {
			mSensorManager = (SensorManager) context
					.getSystemService(Context.SENSOR_SERVICE);
			mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY); // 距离传感器
			mCallBack = callBack;
		} else {
			if (Log.isVerboseEnabled())
				Log.v(TAG, "the context is null");
		}
	}

	public void registerListener() {
		// All of manager, sensor and callback must be present and the Config switch must not turn
		// the feature off; otherwise each missing condition is only logged.
		if (null != mSensorManager && null != mSensor && null != mCallBack
				&& !Config.isNotOpenSensorProximity()) {
			// 获得距离传感器最大范围
			out = mSensor.getMaximumRange();
			mSensorManager.registerListener(mSensorEventListener, mSensor,
					SensorManager.SENSOR_DELAY_FASTEST);
			if (Log.isVerboseEnabled())
				Log.v(TAG, "the sensor_proximity is register");
		} else {
			if (Log.isVerboseEnabled()) {
				if (null == mSensorManager) {
					Log.v(TAG, "register : the SensorManager is null");
				}
				if (null == mSensor) {
					Log.v(TAG, "register : the sensor_proximity is null");
				}
				if (null == mCallBack) {
					Log.v(TAG, "register : the mCallBack is null");
				}
				if (Config.isNotOpenSensorProximity()) {
					Log.v(TAG, "register : the phone is not supported");
				}
			}
		}
	}

	public void unregisterListener() {
		if (null != mSensorManager) {
			mSensorManager.unregisterListener(mSensorEventListener);
			if (Log.isVerboseEnabled())
				Log.v(TAG, "the sensor_proximity is unregister");
		} else if (null != mSensorManager) {
			Log.v(TAG, "unregister : the SensorManager is null");
		}
	}

	private SensorEventListener mSensorEventListener = new SensorEventListener() {

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			Log.i(TAG, "onSensorChanged()");
			if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
				float x = event.values[SensorManager.DATA_X];
				hm.put(x, x);
				// Example: a sensor reporting 0 and 5 fills the map with both; a later 5 posts the
				// far message and a later 0 the near one. HashMap keys come in no set order, so
				// both orderings are compared.
				if (hm.size() == 2) {
					Set<Float> hmSet = hm.keySet();
					Float[] hmCast = new Float[2];
					int hmIndex = 0;
					for (Float hmIt : hmSet) {
						hmCast[hmIndex++] = hmIt;
					}
					if (hmCast[0] > hmCast[1]) {
						if (hmCast[0] == x) {
							mHandler.sendEmptyMessage(MSG_HORN_MODE);
						} else if (hmCast[1] == x) {
							mHandler.sendEmptyMessage(MSG_PHONE_MODE);
						} else {
							Log.e(TAG,"得到value不等于HashMap其中任意一个值");
						}
					} else if (hmCast[0] < hmCast[1]) {
						if (hmCast[1] == x) {
							mHandler.sendEmptyMessage(MSG_HORN_MODE);
						} else if (hmCast[0] == x) {
							mHandler.sendEmptyMessage(MSG_PHONE_MODE);
						} else {
							Log.e(TAG,"得到value不等于HashMap其中任意一个值");
						}
					} else {
						Log.e(TAG, "距离传感器两个变量相等!!!");
					}
				} else if (hm.size() < 2) {
					// With one value known, a first reading of 0 posts near and one equal to the
					// maximum range posts far; any other value posts nothing.
					if (x == IN) {
						mHandler.sendEmptyMessage(MSG_PHONE_MODE);
					} else if (x == out) {
						mHandler.sendEmptyMessage(MSG_HORN_MODE);
					} else {
						Log.w(TAG,"该手机是特殊手机，动态切换听筒模式功能可能不可用");
					}
				} else {
					// A third distinct value restarts learning from this reading alone, and
					// nothing is posted for it.
					Log.e(TAG, "距离传感器变量超出2个");
					hm.clear();
					hm.put(x, x);
				}
			}
		}
	};

	/**
	 * Created with the no-argument constructor, so messages run on the looper of the thread that
	 * built this object; both cases require listen mode 1.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HORN_MODE:
				if (null != mCallBack && isHornMode())
					mCallBack.onOut();
				break;
			case MSG_PHONE_MODE:
				if (null != mCallBack && isHornMode())
					mCallBack.onIn();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Listen mode comes from stored preferences; any value other than 1 suppresses both callbacks.
	 */
	private boolean isHornMode() {
		return KKPreferenceManager.getListenMode() == 1;
	}

}
