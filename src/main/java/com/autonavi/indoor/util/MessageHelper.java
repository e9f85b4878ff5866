/*
 * Sends status codes and location results to a list of app Handlers, one message per handler.
 */
package com.autonavi.indoor.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.autonavi.indoor.entity.LocationResult;

import java.util.List;

/**
 * 向应用的Handler发送消息
 */
public class MessageHelper {

	/**
	 * 定位结果: obj 为 LocationResult, arg1 为1表示在线定位, data 的 "debug" 为调试信息
	 */
	public static final int MSG_LOCATION_RESULT = 201;

	public static void publishMessage(List<Handler> handlers, int what) {
		publishMessage(handlers, what, null);
	}

	public static void publishMessage(List<Handler> handlers, int what, Bundle data) {
		for (Handler handler : handlers) {
			Message msg = handler.obtainMessage(what);
			if (data != null) {
				// The same Bundle instance goes to every handler.
				msg.setData(data);
			}
			msg.sendToTarget();
		}
	}

	public static void publishLocationResult(List<Handler> handlers, boolean online, LocationResult result, String debug) {
		// One Bundle is shared by all the messages, so a handler that edits it changes what the
		// others see.
		Bundle data = new Bundle();
		data.putString("debug", debug);
		for (Handler handler : handlers) {
			// Online results carry arg1 = 1 and offline results 0; arg2 is unused.
			Message msg = handler.obtainMessage(MSG_LOCATION_RESULT, online ? 1 : 0, 0, result);
			msg.setData(data);
			msg.sendToTarget();
		}
	}

	public static String getMessageString(Message msg) {
		if (msg.obj instanceof LocationResult) {
			LocationResult r = (LocationResult) msg.obj;
			// For example, "201: 12.5000, 3.0000, 2".
			return String.format("%d: %.4f, %.4f, %d", msg.what, r.x, r.y, r.z);
		}
		return msg.what + ": " + msg.obj;
	}
}
