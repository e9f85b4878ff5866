package com.autonavi.indoor.location;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;

import com.autonavi.indoor.Fixture;
import com.autonavi.indoor.constant.Configuration;
import com.autonavi.indoor.download.DownloadManager;
import com.autonavi.indoor.entity.LocationResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest extends Fixture {
	static final String BID = "B000A1";
	final Context context = RuntimeEnvironment.getApplication();
	final LocationManager manager = LocationManager.getInstance();
	Configuration config;

	@Before
	public void device() {
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
		config = config(server);
		manager.mLastUpdateTime = 0;
	}

	@After
	public void destroy() throws Exception {
		stop();
		manager.destroy();
	}

	void stop() throws InterruptedException {
		if (manager.mIsInited) {
			manager.removeUpdates(inbox);
		}
		while (manager.isLocating()) {
			Thread.sleep(10);
		}
	}

	/** init and requestLocationUpdates as an app does them, on the main thread. */
	void start() throws Exception {
		manager.init(BID, config, inbox);
		shadowOf(Looper.getMainLooper()).idle();
		inbox.await(203);
		manager.requestLocationUpdates(inbox);
		while (!manager.isLocating()) {
			Thread.sleep(10);
		}
	}

	/** A WiFi scan of the sample building's APs 00:11:22:33:44:0n at the levels given, 0 for unheard. */
	void wifiScan(int... levels) {
		List<android.net.wifi.ScanResult> results = new ArrayList<android.net.wifi.ScanResult>();
		for (int i = 0; i < levels.length; i++) {
			if (levels[i] != 0) {
				android.net.wifi.ScanResult result = new android.net.wifi.ScanResult();
				result.BSSID = "00:11:22:33:44:0" + (i + 1);
				result.level = levels[i];
				results.add(result);
			}
		}
		shadowOf(context.getSystemService(WifiManager.class)).setScanResults(results);
		context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Scans until a location result arrives. */
	LocationResult locate(Runnable scan) throws Exception {
		return (LocationResult) locateMessage(scan).obj;
	}

	Message locateMessage(Runnable scan) throws Exception {
		inbox.clear();
		for (int i = 0; i < 100; i++) {
			scan.run();
			advance(100);
			if (inbox.has(201)) {
				return inbox.await(201);
			}
		}
		fail("no location result");
		return null;
	}

	@Test
	public void initChecksItsArgumentsAndTheDevice() throws Exception {
		assertThrows(IllegalArgumentException.class, () -> manager.init(BID, null, inbox));
		assertThrows(IllegalArgumentException.class, () -> manager.init("", config, inbox));
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, false);
		manager.init(BID, config, inbox);
		inbox.await(503);
		assertThrows(IllegalStateException.class, () -> manager.requestLocationUpdates(inbox));
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
		start();
		manager.init(BID, config, inbox);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(200);
		assertFalse(inbox.has(203));
	}

	@Test
	public void wifiScansGiveFixesTowardTheStrongestAccessPoint() throws Exception {
		start();
		inbox.await(507);
		LocationResult near1 = locate(() -> wifiScan(-40, -75, -75, -75));
		assertEquals(1, near1.z);
		assertTrue(near1.x > 0 && near1.x < 5 && near1.y > 0 && near1.y < 5);
		LocationResult near3 = locate(() -> wifiScan(-75, -75, -40, -75));
		assertTrue(near3.x > 15 && near3.x < 20 && near3.y > 15 && near3.y < 20);
	}

	@Test
	public void coverageCodesAndReportInterval() throws Exception {
		config.mReportInterval = 60000;
		start();
		locate(() -> wifiScan(-40, -75, -75, -75));
		wifiScan(-40, -75);
		inbox.await(205);
		wifiScan();
		inbox.await(503);
		android.net.wifi.ScanResult unknown = new android.net.wifi.ScanResult();
		unknown.BSSID = "AA:AA:AA:AA:AA:AA";
		shadowOf(context.getSystemService(WifiManager.class)).setScanResults(List.of(unknown));
		context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		inbox.await(204);
		for (int i = 0; i < 5; i++) {
			wifiScan(-75, -75, -40, -75);
			advance(100);
		}
		assertFalse(inbox.has(201));
	}

	@Test
	public void bleScansGiveFixes() throws Exception {
		config.mLocationProvider = Configuration.LocationProvider.BLE;
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(true);
		start();
		advance(1000);
		inbox.await(506);
		LocationResult result = locate(() -> {
			for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
				for (int i = 1; i <= 4; i++) {
					callback.onScanResult(0, new ScanResult(adapter.getRemoteDevice("C0:00:00:00:00:0" + i), null, i == 2 ? -40 : -75, 0));
				}
			}
		});
		assertTrue(result.x > 15 && result.x < 20 && result.y > 0 && result.y < 5);
	}

	@Test
	public void lastRemoveStopsAndDestroyWaitsForIt() throws Exception {
		start();
		manager.recordLocationData(1, 2, 3);
		assertTrue(locateMessage(() -> wifiScan(-40, -75, -75, -75)).getData().getString("debug").contains("record=1.0000, 2.0000, 3"));
		manager.destroy();
		assertTrue(manager.mIsInited);
		stop();
		inbox.clear();
		wifiScan(-40, -75, -75, -75);
		advance(300);
		assertFalse(inbox.has(201));
		manager.destroy();
		assertFalse(manager.mIsInited);
		assertFalse(DownloadManager.getInstance().isInited());
		start();
	}
}
