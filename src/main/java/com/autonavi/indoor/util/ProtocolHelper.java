/*
 * Sets the body type and a User-Agent that names the app's package on a connection before the
 * request is sent.
 */
package com.autonavi.indoor.util;

import com.autonavi.indoor.constant.Configuration;

import java.net.HttpURLConnection;

/**
 * 请求头
 */
public class ProtocolHelper {

	public static void setLBSHead(HttpURLConnection connection, Configuration config, String url) {
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		connection.setRequestProperty("User-Agent", "IndoorLocation/" + config.mContext.getPackageName());
	}
}
