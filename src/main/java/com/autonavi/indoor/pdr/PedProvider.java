/*
 * Turns the phone's motion sensors into step, heading and pressure events for its listeners.
 * Registered listeners start the sensors through Provider. Every sensor event refreshes that
 * sensor's last-seen time, which getErrorCode uses. Accelerometer events feed step detection, and
 * accelerometer plus magnetometer readings give the heading stored in mOrientation. Each step is
 * published with the heading current at that moment.
 */
package com.autonavi.indoor.pdr;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.autonavi.indoor.constant.Configuration;
import com.autonavi.indoor.entity.PedData;
import com.autonavi.indoor.entity.PressData;
import com.autonavi.indoor.provider.Provider;

import java.util.HashMap;
import java.util.Map;

/**
 * PDR: 由加速度计检测步伐, 以 101 发出 PedData(步数, 方向); 由加速度计与磁力计得到方向; 气压以 100 发出 PressData
 */
public class PedProvider extends Provider implements SensorEventListener {

	/**
	 * getSensorType() 与 getErrorCode() 的位
	 */
	public static final int SENSOR_ACCELEROMETER = 1;
	public static final int SENSOR_MAGNETIC_FIELD = 2;
	public static final int SENSOR_PRESSURE = 4;

	/**
	 * The index of each type gives its bit: index i maps to 1 << i, so accelerometer is 1,
	 * magnetic field 2 and pressure 4.
	 */
	static final int[] SENSOR_TYPES = { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_PRESSURE };

	/**
	 * 加速度的模超过 STEP_HIGH 记一步, 回落到 STEP_LOW 以下后才能记下一步; 两步至少相隔 STEP_MIN_NS
	 */
	static final float STEP_HIGH = 11.5f;
	static final float STEP_LOW = 9.0f;
	/**
	 * 250 ms, so at most four steps a second are counted.
	 */
	static final long STEP_MIN_NS = 250000000L;

	/**
	 * 已注册的传感器超过该时间没有数据则视为出错
	 */
	static final long STALL_MS = 2000;

	static PedProvider mInstance;

	public static synchronized PedProvider getInstance() {
		if (mInstance == null) {
			mInstance = new PedProvider();
		}
		return mInstance;
	}

	SensorManager mSensorManager;
	boolean mEnablePdr = true;
	/**
	 * The latest raw vectors. Null until the first event of each kind, and no heading is computed
	 * until both exist.
	 */
	float[] mGravity, mGeomagnetic;
	/**
	 * Written on the sensor thread and read by OnlineLocator from another thread, hence volatile.
	 */
	volatile double mOrientation = 0;
	volatile float mLastPressure = 0;
	boolean mAboveStep = false;
	/**
	 * In SensorEvent.timestamp units, nanoseconds.
	 */
	long mLastStepTime;

	/**
	 * 已注册的传感器(位)到其最近一次数据的时间
	 */
	final Map<Integer, Long> mLastEvent = new HashMap<Integer, Long>();

	public synchronized void init(Configuration config) {
		mConfiguration = config;
		mSensorManager = (SensorManager) config.mContext.getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	public synchronized void destroy() {
		super.destroy();
		mSensorManager = null;
	}

	public void enablePdr(boolean enable) {
		mEnablePdr = enable;
	}

	public boolean isPdrEnabled() {
		return mEnablePdr;
	}

	/**
	 * @return 存在的PDR传感器的位; 无加速度计或PDR被关闭时为0
	 */
	public int getSensorType() {
		int type = 0;
		// A null manager, before init or after destroy, gives 0.
		for (int i = 0; mSensorManager != null && i < SENSOR_TYPES.length; i++) {
			if (mSensorManager.getDefaultSensor(SENSOR_TYPES[i]) != null) {
				// For example, an accelerometer and a barometer without a magnetometer give 1 | 4
				// = 5.
				type |= 1 << i;
			}
		}
		// A device with no accelerometer reports 0 even if it has other sensors, because steps
		// cannot be detected.
		return mEnablePdr && (type & SENSOR_ACCELEROMETER) != 0 ? type : 0;
	}

	/**
	 * @return 最近的方向, 度, 0 为北, 90 为东
	 */
	public double getOrientation() {
		return mOrientation;
	}

	public boolean isPressureAvailable() {
		return mSensorManager != null && mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null;
	}

	public float getLastPressure() {
		return mLastPressure;
	}

	/**
	 * @return 已注册却超过 STALL_MS 没有数据的传感器的位, 0 为正常
	 */
	public synchronized long getErrorCode() {
		long code = 0;
		// Compared with the wall-clock times stored by start and onSensorChanged.
		long now = System.currentTimeMillis();
		for (Map.Entry<Integer, Long> last : mLastEvent.entrySet()) {
			// For example, if the magnetometer was registered at t and sent nothing, a call at t +
			// 2001 ms returns 2.
			if (now - last.getValue() > STALL_MS) {
				code |= last.getKey();
			}
		}
		return code;
	}

	@Override
	protected synchronized void start() {
		mAboveStep = false;
		// Half of Long.MIN_VALUE lets the first step pass the 250 ms gap check without the
		// subtraction overflowing.
		mLastStepTime = Long.MIN_VALUE / 2;
		for (int i = 0; i < SENSOR_TYPES.length; i++) {
			Sensor sensor = mSensorManager.getDefaultSensor(SENSOR_TYPES[i]);
			if (sensor != null && mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME)) {
				// Only sensors that registered successfully are watched, so a missing barometer
				// never counts as an error.
				mLastEvent.put(1 << i, System.currentTimeMillis());
			}
		}
	}

	@Override
	protected synchronized void stop() {
		mSensorManager.unregisterListener(this);
		// Cleared so getErrorCode returns 0 while stopped.
		mLastEvent.clear();
	}

	@Override
	public synchronized void onSensorChanged(SensorEvent event) {
		int type = event.sensor.getType();
		for (int i = 0; i < SENSOR_TYPES.length; i++) {
			// Refreshes the time only for sensors that start registered, so stray events cannot
			// add new bits.
			if (SENSOR_TYPES[i] == type && mLastEvent.containsKey(1 << i)) {
				mLastEvent.put(1 << i, System.currentTimeMillis());
			}
		}
		if (type == Sensor.TYPE_PRESSURE) {
			// Pressure takes no part in heading or steps, hence the early return.
			mLastPressure = event.values[0];
			publish(100, new PressData(event.values[0]));
			return;
		}
		if (type == Sensor.TYPE_MAGNETIC_FIELD) {
			// Cloned because the system may reuse the event's array.
			mGeomagnetic = event.values.clone();
		} else if (type == Sensor.TYPE_ACCELEROMETER) {
			mGravity = event.values.clone();
			onAcceleration(event);
		}
		float[] r = new float[9];
		// getRotationMatrix fails in free fall, and the previous heading is then kept.
		if (mGravity != null && mGeomagnetic != null && SensorManager.getRotationMatrix(r, null, mGravity, mGeomagnetic)) {
			float[] orientation = new float[3];
			SensorManager.getOrientation(r, orientation);
			// The azimuth lies in -180..180 degrees. Adding 360 and taking the remainder maps -90
			// to 270 and 45 to 45.
			mOrientation = (Math.toDegrees(orientation[0]) + 360) % 360;
		}
	}

	void onAcceleration(SensorEvent event) {
		float[] v = event.values;
		// At rest this is about 9.8 (gravity), which sits between STEP_LOW and STEP_HIGH, so
		// standing still never changes state.
		double magnitude = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		// A step fires only on the rising edge above 11.5. The magnitude must then fall below 9
		// before another step can fire.
		if (!mAboveStep && magnitude > STEP_HIGH) {
			mAboveStep = true;
			// A peak less than 250 ms after the last step is not counted, but it still sets
			// mAboveStep. The next step then also needs a dip below 9.
			if (event.timestamp - mLastStepTime >= STEP_MIN_NS) {
				mLastStepTime = event.timestamp;
				if (mEnablePdr) {
					// The step is counted even when PDR is disabled, only not published, so
					// enabling PDR later does not fire at once.
					publish(101, new PedData(1, mOrientation));
				}
			}
		} else if (magnitude < STEP_LOW) {
			mAboveStep = false;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
