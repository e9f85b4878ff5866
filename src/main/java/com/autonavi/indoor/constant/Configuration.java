/*
 * Holds the settings that the location, download and online-location code read: mode, provider,
 * server address, database and simulation paths, and report interval. The fields are public and
 * mutable, and the constructor fills in what depends on the Context. Creating one also hands the
 * application Context to NetworkHelper.
 */
package com.autonavi.indoor.constant;

import android.content.Context;

import com.autonavi.indoor.util.NetworkHelper;

/**
 * 
 * 定位与下载的参数配置, 由应用以其Context创建
 * 
 */
public class Configuration {

	public enum LocationMode {
		/**
		 * 在线定位, 离线数据足够时转为离线定位
		 */
		AUTO,
		/**
		 * 仅离线定位
		 */
		OFFLINE
	}

	public enum LocationProvider {
		WIFI, BLE
	}

	/**
	 * A null mDownloadSegment downloads 64 fingerprints a batch.
	 */
	public enum DownloadSegment {
		LARGE_SEGMENT
	}

	/**
	 * Always the application context, never the Context passed in, so a Configuration does not
	 * hold on to an Activity.
	 */
	public final Context mContext;

	public LocationMode mLocationMode = LocationMode.OFFLINE;

	public LocationProvider mLocationProvider = LocationProvider.WIFI;

	public DownloadSegment mDownloadSegment = null;

	/**
	 * 扫描到的已知mac中已下载的百分比, 低于它时isDownloaded报告PARTIAL
	 */
	public float mDownloadPercentageBeforeLocating = 60;

	/**
	 * 定位结果上报的最小间隔, 毫秒
	 */
	public int mReportInterval = 1000;

	/**
	 * 指纹数据库文件
	 */
	public String mSqlitePath;

	/**
	 * 仿真数据文件, 为空时不仿真
	 */
	public String mSimulateFile = null;

	/**
	 * 指纹与定位服务器的地址, 例如 http://127.0.0.1:8089
	 */
	public String mServerAddress;

	public Configuration(Context context) {
		// Everything after this line depends on the application context.
		mContext = context.getApplicationContext();
		mSqlitePath = mContext.getDatabasePath("indoor_finger.db").getPath();
		// NetworkHelper.getNetworkType needs this context, so it only works after some
		// Configuration has been built.
		NetworkHelper.mContext = mContext;
	}

	public boolean isUsingWifi() {
		return mLocationProvider == LocationProvider.WIFI;
	}

	public boolean isUsingBLE() {
		return mLocationProvider == LocationProvider.BLE;
	}

	public String getServerAdd() {
		return mServerAddress;
	}

	/**
	 * @return 指纹下载服务的地址
	 */
	public String getUrl() {
		// For example, a server address of "X" gives "X/finger". OnlineLocator appends "/location"
		// to the same base instead.
		return mServerAddress + "/finger";
	}
}
