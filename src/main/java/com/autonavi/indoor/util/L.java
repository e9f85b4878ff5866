package com.autonavi.indoor.util;

import android.util.Log;

/**
 * 日志. 标签 "Indoor" 的 DEBUG 级别不可用时静默, 例如 adb shell setprop log.tag.Indoor DEBUG 打开它
 */
public class L {
	static final String TAG = "Indoor";

	public static boolean isSilent() {
		return !Log.isLoggable(TAG, Log.DEBUG);
	}

	public static void d(String msg) {
		if (!isSilent()) {
			Log.d(TAG, msg);
		}
	}

	public static void d(Object obj) {
		d(String.valueOf(obj));
	}

	public static void d(Throwable e) {
		Log.w(TAG, e.toString(), e);
	}
}
