/*
 * Debug logging under one tag, which the app can silence.
 */
package com.autonavi.indoor.util;

import android.util.Log;

/**
 * 日志, 标签 "Indoor"
 */
public class L {
	static final String TAG = "Indoor";

	/**
	 * 应用可设为true, 关闭SDK的调试日志与 DownloadManager.debugInfo
	 */
	public static boolean mSilent = false;

	public static boolean isSilent() {
		return mSilent;
	}

	public static void d(String msg) {
		if (!isSilent()) {
			Log.d(TAG, msg);
		}
	}

	public static void d(Object obj) {
		d(String.valueOf(obj));
	}

	/**
	 * Exceptions are always logged, at warning level, whatever mSilent says.
	 */
	public static void d(Throwable e) {
		Log.w(TAG, e.toString(), e);
	}
}
