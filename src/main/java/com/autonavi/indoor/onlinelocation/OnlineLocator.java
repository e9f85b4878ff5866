/*
 * Sends each WiFi or BLE scan to the server's location service and posts the fix to a single
 * target Handler. Scans from the providers arrive as 1201 or 1202 on a private HandlerThread.
 * onScan encodes the scan, POSTs it, parses x, y and z from the JSON reply, adds the PDR heading
 * and sends 208. The required order is init, then requestLocationUpdates, then removeUpdates or
 * destroy. Any request or parse failure drops only that scan.
 */
package com.autonavi.indoor.onlinelocation;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.autonavi.indoor.constant.Configuration;
import com.autonavi.indoor.download.ScanPacketEncoder;
import com.autonavi.indoor.entity.LocationResult;
import com.autonavi.indoor.entity.ScanData;
import com.autonavi.indoor.location.LocationManager;
import com.autonavi.indoor.pdr.PedProvider;
import com.autonavi.indoor.provider.BLEProvider;
import com.autonavi.indoor.provider.WifiProvider;
import com.autonavi.indoor.util.L;
import com.autonavi.indoor.util.MapUtils;
import com.autonavi.indoor.util.ProtocolHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 
 * 在线定位: 把每次扫描发给服务器的定位服务, 以 208 把 LocationResult 发给定位线程. 服务器无法定位时结果为 (0, 0, -99).
 * 
 */
public class OnlineLocator {

	static OnlineLocator mInstance;

	public static synchronized OnlineLocator getInstance() {
		if (mInstance == null) {
			mInstance = new OnlineLocator();
		}
		return mInstance;
	}

	Configuration mConfiguration;
	String mBuildingID;
	HandlerThread mThread;
	Handler mHandler;
	/**
	 * Only one target exists: a second requestLocationUpdates replaces the first rather than
	 * adding to it.
	 */
	volatile Handler mTarget;
	/**
	 * Pausing drops scans in onScan but leaves the scanners running.
	 */
	volatile boolean mPaused = false;

	/**
	 * 启动在线定位所用的传感器, 完成后向 handler 发送 203
	 */
	public synchronized void init(String buildingID, Configuration config, Handler handler) {
		mBuildingID = buildingID;
		mPaused = false;
		// Providers must be initialised before requestLocationUpdates registers with them.
		LocationManager.initSensors(config);
		mThread = new HandlerThread("OnlineLocator");
		mThread.start();
		// The providers post to this handler, so all network calls stay off the caller's and the
		// main thread.
		mHandler = new Handler(mThread.getLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				onScan(msg);
				return true;
			}
		});
		mConfiguration = config;
		// 203 is sent at once, after the thread and configuration are in place.
		handler.sendEmptyMessage(203);
	}

	/**
	 * True between init and destroy.
	 */
	public boolean isInited() {
		return mConfiguration != null;
	}

	public synchronized void destroy() {
		// Unregisters from the providers first, so no scan reaches the thread after it quits.
		removeUpdates(mTarget);
		PedProvider.getInstance().destroy();
		WifiProvider.getInstance().destroy();
		BLEProvider.getInstance().destroy();
		mThread.quit();
		mConfiguration = null;
	}

	public void requestLocationUpdates(Handler handler) {
		// Set before registering so the first scan already finds a target.
		mTarget = handler;
		if (mConfiguration.isUsingWifi()) {
			// Registers the private handler, not the app's. The first listener makes the provider
			// start scanning.
			WifiProvider.getInstance().registerListener(mHandler);
		}
		if (mConfiguration.isUsingBLE()) {
			BLEProvider.getInstance().registerListener(mHandler);
		}
	}

	public void removeUpdates(Handler handler) {
		// Both are unregistered whatever the configuration says. Provider only stops a scanner if
		// this handler was actually registered. The argument is not used.
		WifiProvider.getInstance().unregisterListener(mHandler);
		BLEProvider.getInstance().unregisterListener(mHandler);
		mTarget = null;
	}

	public void pause() {
		mPaused = true;
	}

	public void resume() {
		mPaused = false;
	}

	public boolean isPaused() {
		return mPaused;
	}

	void onScan(Message msg) {
		// Read once, so a removeUpdates that runs during the request cannot leave a null target
		// halfway through.
		Handler target = mTarget;
		ScanData scan = (ScanData) msg.obj;
		// Empty scans, such as a BLE window with no devices, never reach the server.
		if (mPaused || target == null || scan == null || scan.size() == 0) {
			return;
		}
		try {
			// Only 1201 selects the WiFi action code; 1202 and anything else select BLE.
			JSONObject json = new JSONObject(post(ScanPacketEncoder.encodeScanData(mBuildingID, msg.what == 1201, scan)));
			LocationResult result = new LocationResult();
			result.x = json.getDouble("x");
			result.y = json.getDouble("y");
			result.z = json.getInt("z");
			// Accuracy is always 10, because the reply only carries position and floor.
			result.r = 10.0f;
			result.a = (float) PedProvider.getInstance().getOrientation();
			// For example, a reply of {"x":12.5,"y":3,"z":2} becomes a 208 message with a
			// LocationResult of 12.5, 3.0, floor 2.
			target.obtainMessage(208, result).sendToTarget();
		} catch (Throwable e) {
			L.d(e);
		}
	}

	/**
	 * 以与指纹下载相同的编码和请求头向定位服务发送请求
	 */
	String post(byte[] body) throws Exception {
		// Adds enc=gzip to the URL to match the gzipped body written below.
		String url = MapUtils.amapEncodeUrl(mConfiguration.getServerAdd() + "/location");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// A stalled server blocks this thread, and so the scans queued behind it, for at most
			// 5 s to connect plus 10 s to read.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			ProtocolHelper.setLBSHead(connection, mConfiguration, url);
			OutputStream out = connection.getOutputStream();
			// The raw packet is gzip-compressed before it is sent.
			out.write(MapUtils.amapEncodeBody(body));
			out.close();
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			in.transferTo(reply);
			in.close();
			// A non-2xx status makes getInputStream throw, and onScan then logs it.
			return reply.toString("UTF-8");
		} finally {
			// Runs on both success and failure, so the connection is always released.
			connection.disconnect();
		}
	}
}
