/*
 * Maps the active connection to the LocationManager NETWORK_* bits, so downloads can be allowed or
 * refused per network kind.
 */
package com.autonavi.indoor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.autonavi.indoor.location.LocationManager;

/**
 * 当前网络, 以 LocationManager 的 NETWORK_* 位表示
 */
public class NetworkHelper {

	/**
	 * 新建下载任务默认允许的网络: 全部
	 */
	public static int mNetworkType = LocationManager.NETWORK_ALL;

	/**
	 * Set by the Configuration constructor; getNetworkType needs it.
	 */
	public static Context mContext;

	/**
	 * @return 当前连接的网络的 NETWORK_* 位, 无网络时为0
	 */
	public static int getNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A network that exists but is still connecting counts as none.
		if (info == null || !info.isConnected()) {
			return 0;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return LocationManager.NETWORK_WIFI;
		}
		// Only mobile connections get here, and the radio subtype decides 2G, 3G or 4G.
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return LocationManager.NETWORK_2G;
		case TelephonyManager.NETWORK_TYPE_LTE:
			return LocationManager.NETWORK_4G;
		// Every subtype not listed, including unknown ones, counts as 3G.
		default:
			return LocationManager.NETWORK_3G;
		}
	}

	/**
	 * NETWORK_ALL 总是允许下载, 与 LocationManager 的默认一致; 否则当前网络须在 mask 中
	 */
	public static boolean isDownloadNetworkOK(int mask) {
		// NETWORK_ALL returns true without querying the network or needing mContext.
		return mask == LocationManager.NETWORK_ALL || (getNetworkType() & mask) != 0;
	}
}
