/*
 * Collects BLE advertisements into one-second windows. While a listener is registered, the scan
 * callback records each heard address with its latest RSSI. A timer on a private HandlerThread
 * publishes the window's contents and clears them every SCAN_WINDOW ms. init must come before the
 * first listener, because start uses the adapter.
 */
package com.autonavi.indoor.provider;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.autonavi.indoor.constant.Configuration;
import com.autonavi.indoor.entity.ScanData;
import com.autonavi.indoor.entity.ScanPair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * BLE扫描: 有listener时扫描, 每个扫描窗口内收到的设备以 1202 发出, obj 为 ScanData
 */
public class BLEProvider extends Provider {

	/**
	 * In milliseconds.
	 */
	static final int SCAN_WINDOW = 1000;

	static BLEProvider mInstance;

	public static synchronized BLEProvider getInstance() {
		if (mInstance == null) {
			mInstance = new BLEProvider();
		}
		return mInstance;
	}

	BluetoothAdapter mAdapter;
	HandlerThread mThread;
	Handler mHandler;

	/**
	 * 本窗口内收到的设备及其最近的信号强度
	 */
	final Map<String, Integer> mHeard = new LinkedHashMap<String, Integer>();

	final ScanCallback mCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			synchronized (mHeard) {
				// Addresses are upper-cased to match WiFi BSSIDs and the replay files. A device
				// heard twice in one window keeps only its last RSSI, and the map keeps
				// first-heard order.
				mHeard.put(result.getDevice().getAddress().toUpperCase(), result.getRssi());
			}
		}
	};

	final Runnable mWindow = new Runnable() {
		@Override
		public void run() {
			ArrayList<ScanPair> pairs = new ArrayList<ScanPair>();
			// The callback writes the map on another thread, so taking the snapshot and clearing
			// must be one locked step.
			synchronized (mHeard) {
				for (Map.Entry<String, Integer> heard : mHeard.entrySet()) {
					pairs.add(new ScanPair(heard.getKey(), heard.getValue()));
				}
				// Each window starts empty, so a device that stops advertising drops out after one
				// window.
				mHeard.clear();
			}
			// A window with no devices is still published, as an empty ScanData.
			publish(1202, new ScanData(System.currentTimeMillis(), 1, pairs));
			// Reschedules itself, so one post in start drives every window until the thread quits.
			mHandler.postDelayed(this, SCAN_WINDOW);
		}
	};

	public synchronized void init(Configuration config) {
		mConfiguration = config;
		mAdapter = ((BluetoothManager) config.mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	@Override
	protected void start() {
		// Scanning starts before the thread, so results are collected during the first second and
		// published at its end.
		mAdapter.getBluetoothLeScanner().startScan(mCallback);
		mThread = new HandlerThread("BLEProvider");
		mThread.start();
		mHandler = new Handler(mThread.getLooper());
		// The first window closes one SCAN_WINDOW after start.
		mHandler.postDelayed(mWindow, SCAN_WINDOW);
	}

	@Override
	protected void stop() {
		mThread.quit();
		mAdapter.getBluetoothLeScanner().stopScan(mCallback);
	}
}
