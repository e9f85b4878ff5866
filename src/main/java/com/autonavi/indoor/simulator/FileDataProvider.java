/*
 * Stands in for the live providers by replaying a recorded file. init parses the file into
 * records. The first listener calls start, which schedules every record on a new HandlerThread at
 * its offset from the start time. Each record is then published with the same message codes and
 * objects as WifiProvider, BLEProvider and PedProvider. Malformed records are logged and skipped
 * one by one.
 */
package com.autonavi.indoor.simulator;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.autonavi.indoor.constant.Configuration;
import com.autonavi.indoor.entity.PedData;
import com.autonavi.indoor.entity.PressData;
import com.autonavi.indoor.entity.ScanData;
import com.autonavi.indoor.entity.ScanPair;
import com.autonavi.indoor.provider.Provider;
import com.autonavi.indoor.util.L;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 仿真: 按记录的时间间隔重放 mSimulateFile 中的数据. 每行一条记录, # 开头的行为注释:
 * <pre>
 * 毫秒 wifi MAC,rssi MAC,rssi ...   WiFi扫描, 1201
 * 毫秒 ble MAC,rssi ...             BLE扫描, 1202
 * 毫秒 step 步数 方向(度)             步伐, 101, 仅当 mEnablePdr
 * 毫秒 press 气压(hPa)               气压, 100
 * </pre>
 */
public class FileDataProvider extends Provider {

	static FileDataProvider mInstance;

	public static synchronized FileDataProvider getInstance() {
		if (mInstance == null) {
			mInstance = new FileDataProvider();
		}
		return mInstance;
	}

	/**
	 * Off by default, unlike PedProvider, so step records are only published once PDR is turned
	 * on.
	 */
	public volatile boolean mEnablePdr = false;
	public volatile double mLastAngle = 0;
	public volatile float mLastPress = 0;

	final List<String[]> mRecords = new ArrayList<String[]>();
	HandlerThread mThread;

	/**
	 * 读取仿真文件; 文件缺失或无法读取时记录日志, 不重放任何数据
	 */
	public synchronized void init(Configuration config) {
		mConfiguration = config;
		// A second init replaces the earlier records rather than adding to them.
		mRecords.clear();
		try (BufferedReader reader = new BufferedReader(new FileReader(config.mSimulateFile))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] f = line.trim().split("\\s+");
				// A record needs a numeric time and a kind. A line such as "500" alone is skipped.
				if (f.length > 1 && f[0].matches("\\d+")) {
					mRecords.add(f);
				} else if (!f[0].isEmpty() && !f[0].startsWith("#")) {
					L.d("simulate record skipped: " + line);
				}
			}
		} catch (Exception e) {
			L.d("simulate file unreadable: " + config.mSimulateFile);
			L.d(e);
			// A read that fails partway would leave some records, so they are cleared and the
			// replay stays empty.
			mRecords.clear();
		}
	}

	@Override
	protected void start() {
		mLastAngle = 0;
		mLastPress = 0;
		mThread = new HandlerThread("FileDataProvider");
		mThread.start();
		Handler handler = new Handler(mThread.getLooper());
		// Offsets count from this moment and are not added to each other. "1500 wifi AA:BB,-60"
		// fires 1.5 s after start, whatever comes before it.
		long start = SystemClock.uptimeMillis();
		for (final String[] record : mRecords) {
			// postAtTime orders by time, so records listed out of order still replay in time
			// order.
			handler.postAtTime(new Runnable() {
				@Override
				public void run() {
					replay(record);
				}
			}, start + Long.parseLong(record[0]));
		}
	}

	@Override
	protected void stop() {
		// Quitting drops the records not yet replayed. The next start replays the file from the
		// beginning.
		mThread.quit();
	}

	void replay(String[] record) {
		try {
			String kind = record[1];
			if (kind.equals("wifi") || kind.equals("ble")) {
				ArrayList<ScanPair> pairs = new ArrayList<ScanPair>();
				for (int i = 2; i < record.length; i++) {
					String[] pair = record[i].split(",");
					// A pair without a comma or with a non-numeric RSSI throws, and the whole
					// record is skipped.
					pairs.add(new ScanPair(pair[0].toUpperCase(), Integer.parseInt(pair[1])));
				}
				boolean isWifi = kind.equals("wifi");
				publish(isWifi ? 1201 : 1202, new ScanData(System.currentTimeMillis(), isWifi ? 0 : 1, pairs));
			} else if (kind.equals("step")) {
				// The angle is kept even when PDR is off, so it stays available between steps.
				mLastAngle = Double.parseDouble(record[3]);
				if (mEnablePdr) {
					publish(101, new PedData(Integer.parseInt(record[2]), mLastAngle));
				}
			} else if (kind.equals("press")) {
				mLastPress = Float.parseFloat(record[2]);
				publish(100, new PressData(mLastPress));
			} else {
				L.d("unknown simulate record: " + kind);
			}
		} catch (RuntimeException e) {
			L.d(e);
		}
	}
}
