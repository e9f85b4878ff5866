/*
 * The shared state of a location manager: app handlers, building id, configuration and status
 * flags. It also holds the checks that must pass before locating. Subclasses call checkInit before
 * use and checkSensor during init. A failed sensor check is reported to the app's handler as a
 * status code.
 */
package com.autonavi.indoor.location;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.autonavi.indoor.constant.Configuration;
import com.autonavi.indoor.util.L;
import com.autonavi.indoor.util.MapUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 定位管理的基类: 应用的Handler, 初始化与定位状态
 */
public abstract class ILocationManager {

	/**
	 * 应用注册的定位listener
	 */
	protected final List<Handler> mOutterHandlers = new CopyOnWriteArrayList<Handler>();

	/**
	 * Set per init call.
	 */
	protected String mBuildingID;

	protected volatile Configuration mConfiguration;

	protected volatile boolean mIsInited = false;

	protected volatile boolean mIsLocating = false;

	/**
	 * location 工作线程
	 */
	protected HandlerThread mLocationThread;

	/**
	 * init 完成(203)之前不可使用
	 */
	protected void checkInit() {
		if (!mIsInited) {
			throw new IllegalStateException("LocationManager must be initialized before using");
		}
	}

	/**
	 * 检查设备是否有配置所需的WiFi或BLE, 缺少时通知handler 503 或 506. 仿真不需要传感器.
	 */
	protected boolean checkSensor(Configuration config, Handler handler) {
		// A simulation replays a file, so a device without WiFi or BLE can still run one.
		if (isSimulating(config)) {
			return true;
		}
		PackageManager pm = config.mContext.getPackageManager();
		int error = 0;
		// Only one error is ever reported. The BLE branch runs only when the provider is BLE, so
		// the two codes never combine.
		if (config.isUsingWifi() && (!pm.hasSystemFeature(PackageManager.FEATURE_WIFI)
				|| config.mContext.getSystemService(Context.WIFI_SERVICE) == null)) {
			error = 503;
		} else if (config.isUsingBLE() && (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
				|| ((BluetoothManager) config.mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter() == null)) {
			error = 506;
		}
		// A missing handler still yields false, just without a message.
		if (error != 0) {
			L.d("checkSensor failed: " + error);
			if (handler != null) {
				handler.sendEmptyMessage(error);
			}
			return false;
		}
		return true;
	}

	public boolean isLocating() {
		return mIsLocating;
	}

	protected boolean isSimulating(Configuration config) {
		// A null config or an empty file name means live sensors.
		return config != null && !MapUtils.isEmpty(config.mSimulateFile);
	}
}
