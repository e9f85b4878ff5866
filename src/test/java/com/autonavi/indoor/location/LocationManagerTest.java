/*
 * Runs the LocationManager singleton end to end with Robolectric: WiFi scans are fed through
 * WifiManager broadcasts, BLE results through the shadow scanner's callbacks, and sensor events
 * through the shadow SensorManager, while results are collected in the Inbox. start() and stop()
 * wrap init, requestLocationUpdates and removeUpdates and wait for the location thread to catch
 * up. Because the manager outlives each test, device() resets the fields that tests change. locate
 * and scanUntil repeat a scan and advance the clock until the wanted message comes.
 */
package com.autonavi.indoor.location;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.autonavi.indoor.Fixture;
import com.autonavi.indoor.constant.Configuration;
import com.autonavi.indoor.download.DownloadManager;
import com.autonavi.indoor.entity.LocationResult;
import com.autonavi.indoor.onlinelocation.OnlineLocator;
import com.autonavi.indoor.pdr.PedProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;

import static com.autonavi.indoor.util.MessageHelper.MSG_LOCATION_RESULT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest extends Fixture {
	static final String BID = "B000A1";
	final Context context = RuntimeEnvironment.getApplication();
	/**
	 * getInstance returns the same manager in every test, so state left by one test is seen by the
	 * next unless device() or destroy() resets it.
	 */
	final LocationManager manager = LocationManager.getInstance();
	Configuration config;

	@Before
	public void device() {
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
		config = config(server);
		manager.mLastUpdateTime = 0;
		// Tests change this interval and the PDR switch, so both are set again before each test.
		manager.mPEDCheckInteval = 5000;
		manager.enablePDR(true);
	}

	@After
	public void destroy() throws Exception {
		// destroy is refused while updates are requested, as
		// destroyIsRefusedUntilTheLastRemoveAndStopsLocation shows, so updates are stopped first.
		stop();
		manager.destroy();
	}

	void stop() throws InterruptedException {
		if (manager.mIsInited) {
			manager.removeUpdates(inbox);
		}
		// Location stops on the location thread after removeUpdates returns, so the loop polls
		// until it has stopped.
		while (manager.isLocating()) {
			Thread.sleep(10);
		}
	}

	/** init and requestLocationUpdates as an app does them, on the main thread. */
	void start() throws Exception {
		manager.init(BID, config, inbox);
		// Idling runs the init work posted to the main Looper, after which 203 arrives.
		shadowOf(Looper.getMainLooper()).idle();
		inbox.await(203);
		manager.requestLocationUpdates(inbox);
		// Locating begins on another thread, so the loop polls before returning.
		while (!manager.isLocating()) {
			Thread.sleep(10);
		}
	}

	/** A WiFi scan of 00:11:22:33:44:0n at the levels given, 0 for unheard: 1 to 5 are the sample building's. */
	void wifiScan(int... levels) {
		List<android.net.wifi.ScanResult> results = new ArrayList<android.net.wifi.ScanResult>();
		for (int i = 0; i < levels.length; i++) {
			// A 0 leaves that access point out: wifiScan(0, 0, 0, 0, 0, 0, 0, 0, -50) reports only
			// 00:11:22:33:44:09, which is not one of the sample building's.
			if (levels[i] != 0) {
				android.net.wifi.ScanResult result = new android.net.wifi.ScanResult();
				result.BSSID = "00:11:22:33:44:0" + (i + 1);
				result.level = levels[i];
				results.add(result);
			}
		}
		shadowOf(context.getSystemService(WifiManager.class)).setScanResults(results);
		context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		// The broadcast reaches the library's receiver only when the main Looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	SensorManager sensors(int... types) {
		SensorManager sensors = context.getSystemService(SensorManager.class);
		for (int type : types) {
			// Shadow sensors are added so that getDefaultSensor finds them, both for the library
			// and for sense().
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
		}
		return sensors;
	}

	/** A sensor event, 0.4 s after the one before. */
	void sense(int type, float... values) {
		SensorManager sensors = context.getSystemService(SensorManager.class);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(type)).setValues(values).setTimestamp(eventTime += 400000000L).build());
	}

	long eventTime;

	void step() {
		// One rise to 13 and one fall to 8; stepsMoveTheFixAlongTheHeading asserts that each call
		// moves the fix by one STEP_LENGTH.
		sense(Sensor.TYPE_ACCELEROMETER, 0, 0, 13);
		sense(Sensor.TYPE_ACCELEROMETER, 0, 0, 8);
	}

	/** Scans until a location result arrives. */
	LocationResult locate(Runnable scan) throws Exception {
		return (LocationResult) locateMessage(scan).obj;
	}

	Message locateMessage(Runnable scan) throws Exception {
		return scanUntil(scan, m -> m.what == MSG_LOCATION_RESULT);
	}

	Message scanUntil(Runnable scan, Predicate<Message> match) throws Exception {
		// Clearing first means that only messages from these scans can match.
		inbox.clear();
		// Up to 100 rounds of 100 ms clock plus 50 ms real time, so at most 10 s of clock before
		// failing.
		for (int i = 0; i < 100; i++) {
			scan.run();
			advance(100);
			if (inbox.has(match)) {
				return inbox.await(match);
			}
		}
		fail("no location result");
		return null;
	}

	@Test
	public void initChecksItsArgumentsAndTheDevice() throws Exception {
		// A null config and an empty building ID are refused at once, with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> manager.init(BID, null, inbox));
		assertThrows(IllegalArgumentException.class, () -> manager.init("", config, inbox));
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, false);
		manager.init(BID, config, inbox);
		// Without the WiFi feature, init reports 503 and requestLocationUpdates throws.
		inbox.await(503);
		assertThrows(IllegalStateException.class, () -> manager.requestLocationUpdates(inbox));
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
		start();
		manager.init(BID, config, inbox);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(200);
		// A second init while inited sends no new 203.
		assertFalse(inbox.has(203));
	}

	@Test
	public void wifiScansGiveFixesTowardTheStrongestAccessPoint() throws Exception {
		start();
		// 507 comes after start when no PDR sensors are present here.
		inbox.await(507);
		LocationResult near1 = locate(() -> wifiScan(-40, -75, -75, -75));
		// A −40 from access point 1 against −75 from the rest pulls the fix into the 0–5 square on
		// floor 1; the same pull on access point 3 gives the 15–20 square.
		assertEquals(1, near1.z);
		assertTrue(near1.x > 0 && near1.x < 5 && near1.y > 0 && near1.y < 5);
		LocationResult near3 = locate(() -> wifiScan(-75, -75, -40, -75));
		assertTrue(near3.x > 15 && near3.x < 20 && near3.y > 15 && near3.y < 20);
		// one scan loop, a scan a second, however many results came
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		advance(3000);
		// Three seconds allow no more than three scan broadcasts.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() <= 3);
	}

	@Test
	public void coverageCodesAndReportInterval() throws Exception {
		// A 60 s report interval lets the first fix through and holds back every later one.
		config.mReportInterval = 60000;
		start();
		locate(() -> wifiScan(-40, -75, -75, -75));
		wifiScan(-40, -75);
		// Two of the building's access points give 205, no access point gives 503, and only an
		// access point outside the building gives 204.
		inbox.await(205);
		wifiScan();
		inbox.await(503);
		wifiScan(0, 0, 0, 0, 0, 0, 0, 0, -50);
		inbox.await(204);
		for (int i = 0; i < 5; i++) {
			wifiScan(-75, -75, -40, -75);
			advance(100);
		}
		// Five scans, each followed by 100 ms, bring no result inside the interval.
		assertFalse(inbox.has(MSG_LOCATION_RESULT));
	}

	@Test
	public void networkAndServerFailuresReachTheApp() throws Exception {
		server.stop(0);
		start();
		// With the server stopped the scans bring 213; with no active network they bring 212.
		scanUntil(() -> wifiScan(-40, -75, -75, -75), m -> m.what == 213);
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		scanUntil(() -> wifiScan(-40, -75, -75, -75), m -> m.what == 212);
	}

	@Test
	public void bleScansGiveFixes() throws Exception {
		config.mLocationProvider = Configuration.LocationProvider.BLE;
		// BLE needs the feature and an enabled adapter; the second of clock lets the scan start,
		// after which 506 arrives.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(true);
		start();
		advance(1000);
		inbox.await(506);
		LocationResult result = locate(() -> {
			for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
				for (int i = 1; i <= 4; i++) {
					// Beacon 2 at −40 against −75 for the rest pulls the fix into x 15–20, y 0–5.
					callback.onScanResult(0, new ScanResult(adapter.getRemoteDevice("C0:00:00:00:00:0" + i), null, i == 2 ? -40 : -75, 0));
				}
			}
		});
		assertTrue(result.x > 15 && result.x < 20 && result.y > 0 && result.y < 5);
	}

	@Test
	public void stepsMoveTheFixAlongTheHeading() throws Exception {
		// An interval of 0 reports every update, so each step gives a result.
		config.mReportInterval = 0;
		sensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_PRESSURE);
		start();
		assertTrue(manager.isPdrEnable());
		// Gravity on z; the phone lies flat for the heading.
		sense(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f);
		// the magnetic field along -x: the phone's top points east, 90 degrees
		sense(Sensor.TYPE_MAGNETIC_FIELD, -30, 0, -40);
		sense(Sensor.TYPE_PRESSURE, 1000.5f);
		locate(() -> {
			wifiScan(-40, -75, -75, -75);
			step();
		});
		// After the sleep and the clear, only results of the next steps are seen.
		Thread.sleep(300);
		inbox.clear();
		step();
		LocationResult first = (LocationResult) inbox.await(MSG_LOCATION_RESULT).obj;
		step();
		Message second = inbox.await(MSG_LOCATION_RESULT);
		LocationResult moved = (LocationResult) second.obj;
		// At 90 degrees one step adds 0.7 × sin 90° = 0.7 to x, and 0.7 × cos 90° ≈ 0 to y.
		assertEquals(JNIWrapper.STEP_LENGTH, moved.x - first.x, 0.001);
		assertEquals(first.y, moved.y, 0.001);
		assertEquals(90, moved.a, 0.1);
		assertTrue(second.getData().getString("debug").contains("press=1000.5"));
		// With these sensors present and PDR on, no 507 arrives, unlike the tests without them.
		assertFalse(inbox.has(507));

		// With a zero check interval and 2.1 s since the last magnetic and pressure events, only
		// the accelerometer has reported; errno carries the bits of the two that have not.
		manager.mPEDCheckInteval = 0;
		Thread.sleep(2100);
		step();
		step();
		assertEquals(PedProvider.SENSOR_MAGNETIC_FIELD | PedProvider.SENSOR_PRESSURE, inbox.await(1109).getData().getLong("errno"));
	}

	@Test
	public void withPdrOffFixesComeFromScansAlone() throws Exception {
		config.mReportInterval = 0;
		sensors(Sensor.TYPE_ACCELEROMETER);
		// PDR is switched off before start, so the one accelerometer does not turn it on.
		manager.enablePDR(false);
		start();
		inbox.await(507);
		assertFalse(manager.isPdrEnable());
		LocationResult fix = locate(() -> wifiScan(-40, -75, -75, -75));
		step();
		step();
		Thread.sleep(100);
		inbox.clear();
		// A result still arrives after the clock advances, at the same x and y, so the two steps
		// moved nothing.
		advance(100);
		LocationResult after = (LocationResult) inbox.await(MSG_LOCATION_RESULT).obj;
		assertEquals(fix.x, after.x, 0.001);
		assertEquals(fix.y, after.y, 0.001);
	}

	@Test
	public void autoModeIsOnlineUntilTheStoreCoversTheScans() throws Exception {
		config.mLocationMode = Configuration.LocationMode.AUTO;
		config.mReportInterval = 0;
		// No share of downloaded MACs is enough until the online result has come.
		config.mDownloadPercentageBeforeLocating = 101;
		start();
		LocationResult online = (LocationResult) scanUntil(() -> wifiScan(-40, -75, -75, -75), m -> m.what == MSG_LOCATION_RESULT && m.arg1 == 1).obj;
		assertTrue(online.x > 0 && online.x < 5 && online.y > 0 && online.y < 5 && online.z == 1);
		assertFalse(inbox.has(m -> m.what == MSG_LOCATION_RESULT && m.arg1 == 0));
		config.mDownloadPercentageBeforeLocating = 60;
		// At 60% the store's result, with arg1 0, comes, and the online locator is paused.
		scanUntil(() -> wifiScan(-40, -75, -75, -75), m -> m.what == MSG_LOCATION_RESULT && m.arg1 == 0);
		assertTrue(OnlineLocator.getInstance().isPaused());
		advance(100);
		inbox.clear();
		wifiScan(-40, -75, -75, -75);
		advance(500);
		// While paused, a scan brings no online result.
		assertFalse(inbox.has(m -> m.what == MSG_LOCATION_RESULT && m.arg1 == 1));

		// A scan of only an outside access point, which gives 204, resumes the online locator, yet
		// no online result follows.
		scanUntil(() -> wifiScan(0, 0, 0, 0, 0, 0, 0, 0, -50), m -> m.what == 204);
		advance(500);
		assertFalse(OnlineLocator.getInstance().isPaused());
		assertFalse(inbox.has(m -> m.what == MSG_LOCATION_RESULT && m.arg1 == 1));
		scanUntil(() -> wifiScan(-40, -75, -75, -75), m -> m.what == MSG_LOCATION_RESULT && m.arg1 == 0);
		stop();
		manager.destroy();
		// destroy also ends the online locator, and a new start does not begin paused.
		assertFalse(OnlineLocator.getInstance().isInited());
		start();
		assertFalse(OnlineLocator.getInstance().isPaused());
	}

	@Test
	public void simulationReplaysScansStepsAndPressure() throws Exception {
		config.mReportInterval = 0;
		StringBuilder walk = new StringBuilder("5000 press 1000.5\n");
		// t runs from 0 to 10900 in steps of 100, which gives 50 WiFi records up to 4900 and 60
		// records of one step at 90 degrees from 5000; the press line comes first in the file
		// although its time is 5000.
		for (int t = 0; t < 11000; t += 100) {
			walk.append(t < 5000 ? t + " wifi 00:11:22:33:44:01,-40 00:11:22:33:44:02,-75 00:11:22:33:44:03,-75\n"
					: t + " step 1 90\n");
		}
		config.mSimulateFile = folder.newFile().getPath();
		Files.write(Paths.get(config.mSimulateFile), walk.toString().getBytes());
		sensors(Sensor.TYPE_ACCELEROMETER);
		start();
		// The scan does nothing, since the replayed file drives the location; advancing the clock
		// plays it.
		LocationResult first = (LocationResult) scanUntil(() -> {}, m -> m.what == MSG_LOCATION_RESULT).obj;
		Message second = scanUntil(() -> {}, m -> m.what == MSG_LOCATION_RESULT);
		LocationResult moved = (LocationResult) second.obj;
		// One replayed step at 90 degrees moves x by exactly one STEP_LENGTH, as real steps do.
		assertEquals(JNIWrapper.STEP_LENGTH, moved.x - first.x, 0.001);
		assertEquals(first.y, moved.y, 0.001);
		assertEquals(90, moved.a, 0.1);
		assertTrue(second.getData().getString("debug").contains("press=1000.5"));
	}

	@Test
	public void destroyIsRefusedUntilTheLastRemoveAndStopsLocation() throws Exception {
		start();
		manager.recordLocationData(1, 2, 3);
		// The recorded point shows up in the debug text, with four decimals for x and y.
		assertTrue(locateMessage(() -> wifiScan(-40, -75, -75, -75)).getData().getString("debug").contains("record=1.0000, 2.0000, 3"));
		manager.destroy();
		// destroy does nothing while updates are requested: the manager stays inited.
		assertTrue(manager.mIsInited);
		stop();
		inbox.clear();
		wifiScan(-40, -75, -75, -75);
		advance(300);
		// Once stopped, a scan brings no result.
		assertFalse(inbox.has(MSG_LOCATION_RESULT));
		manager.destroy();
		assertFalse(manager.mIsInited);
		// destroy also shuts down the DownloadManager when it was started for location.
		assertFalse(DownloadManager.getInstance().isInited());
		start();

		// destroy straight after the last removeUpdates, before the location thread runs the stop
		Semaphore busy = new Semaphore(0);
		// The posted task blocks the location thread until release, so the stop queued by
		// removeUpdates is still waiting when destroy is called.
		new Handler(manager.mLocationThread.getLooper()).post(busy::acquireUninterruptibly);
		manager.removeUpdates(inbox);
		manager.destroy();
		busy.release();
		assertFalse(manager.mIsInited);
		// Even so, after release the manager is neither inited nor locating.
		assertFalse(manager.isLocating());
	}

	@Test
	public void locationReleasesTheStoreButLeavesAnAppsDownloadRunning() throws Exception {
		start();
		stop();
		manager.destroy();
		// The first destroy released the store, so the next start opens it at this new path, and
		// the file comes into being once location has run.
		config.mSqlitePath = folder.getRoot() + "/other.db";
		start();
		locate(() -> wifiScan(-40, -75, -75, -75));
		assertTrue(new File(config.mSqlitePath).exists());

		stop();
		// A download started by the app itself keeps running through LocationManager.destroy: both
		// 602s still arrive.
		DownloadManager.getInstance().download(BID, LocationManager.NETWORK_ALL, inbox);
		manager.destroy();
		inbox.await(602, 1);
		inbox.await(602, 2);
		DownloadManager.destroy();
		// Only the app's own DownloadManager.destroy ends it.
		assertFalse(DownloadManager.getInstance().isInited());
	}
}
