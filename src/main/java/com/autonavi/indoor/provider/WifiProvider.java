/*
 * Runs WiFi scans back to back while listened to. start registers the results receiver and asks
 * for a scan. Each results broadcast publishes all the access points, then schedules the next scan
 * SCAN_INTERVAL ms later on the main looper. Listeners therefore get one ScanData per completed
 * scan.
 */
package com.autonavi.indoor.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.autonavi.indoor.constant.Configuration;
import com.autonavi.indoor.entity.ScanData;
import com.autonavi.indoor.entity.ScanPair;

import java.util.ArrayList;

/**
 * WiFi扫描: 有listener时持续扫描, 每次扫描结果以 1201 发出, obj 为 ScanData
 */
public class WifiProvider extends Provider {

	static WifiProvider mInstance;

	public static synchronized WifiProvider getInstance() {
		if (mInstance == null) {
			mInstance = new WifiProvider();
		}
		return mInstance;
	}

	/**
	 * 收到一次扫描结果后, 隔该时间开始下一次扫描
	 */
	static final int SCAN_INTERVAL = 1000;

	WifiManager mWifiManager;
	/**
	 * The next scan is scheduled on the main looper, where the broadcasts are also delivered.
	 */
	final Handler mHandler = new Handler(Looper.getMainLooper());

	final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ArrayList<ScanPair> pairs = new ArrayList<ScanPair>();
			// Publishes whatever results the system currently holds, with BSSIDs upper-cased to
			// match the BLE and replay ids.
			for (ScanResult result : mWifiManager.getScanResults()) {
				pairs.add(new ScanPair(result.BSSID.toUpperCase(), result.level));
			}
			// Type 0 marks WiFi in ScanData.
			publish(1201, new ScanData(System.currentTimeMillis(), 0, pairs));
			// Removing first keeps at most one scan pending, even if the system sends extra
			// broadcasts.
			mHandler.removeCallbacks(mScan);
			mHandler.postDelayed(mScan, SCAN_INTERVAL);
		}
	};

	final Runnable mScan = new Runnable() {
		@Override
		public void run() {
			// Scan requests the system throttles still end in a later broadcast, which keeps the
			// loop going.
			mWifiManager.startScan();
		}
	};

	public synchronized void init(Configuration config) {
		mConfiguration = config;
		mWifiManager = (WifiManager) config.mContext.getSystemService(Context.WIFI_SERVICE);
	}

	@Override
	protected void start() {
		mConfiguration.mContext.registerReceiver(mReceiver,
				new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// Only the first scan is started here; every later one comes from the receiver.
		mWifiManager.startScan();
	}

	@Override
	protected void stop() {
		// The pending scan is removed before unregistering, so no scan starts after stop.
		mHandler.removeCallbacks(mScan);
		mConfiguration.mContext.unregisterReceiver(mReceiver);
	}
}
