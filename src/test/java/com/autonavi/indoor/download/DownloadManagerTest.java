/*
 * Drives the DownloadManager singleton against the test server and checks it two ways: the
 * messages it sends to the Inbox and the store's own per-MAC layout, read by stored(). Each test
 * gets a manager inited with the shared config and destroyed afterwards, so no singleton state
 * carries into the next test. serveLargeBuilding and fetchOneBatchOf swap in a building of many
 * WiFi MACs to exercise batching, cancelling and retries.
 */
package com.autonavi.indoor.download;

import android.net.ConnectivityManager;
import android.os.Message;

import com.autonavi.indoor.Fixture;
import com.autonavi.indoor.constant.Configuration;
import com.autonavi.indoor.constant.Configuration.LocationProvider;
import com.autonavi.indoor.entity.ScanData;
import com.autonavi.indoor.entity.ScanPair;
import com.autonavi.indoor.location.JNIWrapper;
import com.autonavi.indoor.location.LocationManager;
import com.autonavi.indoor.download.DownloadManager.TaskResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest extends Fixture {
	static final String BID = "B000A1";
	/**
	 * Used both as the arg2 that marks each provider in callbacks and, as a literal 2 or 1, as the
	 * fingerType that stored() reads.
	 */
	static final int WIFI = 2, BLE = 1;
	Configuration config;
	DownloadManager manager;

	@Before
	public void init() {
		config = config(server);
		manager = DownloadManager.getInstance();
		manager.init(config);
	}

	@After
	public void destroy() {
		DownloadManager.destroy();
	}

	static ScanData scan(String... macs) {
		ArrayList<ScanPair> pairs = new ArrayList<ScanPair>();
		for (String mac : macs) {
			// Every MAC is at the same level, so no access point outweighs another.
			pairs.add(new ScanPair(mac, -60));
		}
		return new ScanData(0, 0, pairs);
	}

	TaskResult isDownloaded(ScanData scan) throws InterruptedException {
		manager.isDownloaded(BID, LocationProvider.WIFI, scan, inbox);
		// The answer comes as message 1605 on the Inbox thread. Its obj is an array of the scan
		// asked about and its TaskResult, and assertSame ties the reply to this very call.
		Message msg = inbox.await(1605);
		assertSame(scan, ((Object[]) msg.obj)[0]);
		return (TaskResult) ((Object[]) msg.obj)[1];
	}

	/** A building of count WiFi MACs 00:00:00:00:00:00 and on, served in place of the sample. */
	void serveLargeBuilding(int count) throws Exception {
		StringBuilder file = new StringBuilder("building " + BID + " 1 1 wifi\n");
		for (int i = 0; i < count; i++) {
			// %02X puts the index in hex: i = 69 gives 00:00:00:00:00:45, so 70 MACs end at :45
			// and 150 end at :95.
			file.append(String.format("wifi 00:00:00:00:00:%02X %d 0 1\n", i, i));
		}
		File path = folder.newFile();
		Files.write(path.toPath(), file.toString().getBytes());
		server.stop(0);
		server = serve(path.getPath());
		// The manager is destroyed so that the caller's next init picks up the new server's
		// address; callers must call init themselves.
		DownloadManager.destroy();
		manager = DownloadManager.getInstance();
		config = config(server);
	}

	/** A building of count MACs, of which one scan's batch is fetched; later batches reuse its version check. */
	void fetchOneBatchOf(int count) throws Exception {
		serveLargeBuilding(count);
		manager.init(config);
		manager.cancelDownload();
		isDownloaded(scan("00:00:00:00:00:00"));
		// Waiting for this batch's 1604 ensures its MACs are stored before the caller goes on.
		inbox.await(1604);
	}

	/** MAC to stored-fingerprint status, from the store's own layout. */
	static List<String> stored(int fingerType, boolean downloaded) {
		ByteBuffer buffer = ByteBuffer.wrap(JNIWrapper.jniLoadFingerVersion(fingerType, BID));
		// Skips the three leading ints (version, algo and the 1) to reach the MAC count.
		buffer.position(12);
		List<String> macs = new ArrayList<String>();
		for (int i = buffer.getInt(); i > 0; i--) {
			byte[] mac = new byte[buffer.get()];
			buffer.get(mac);
			// Each entry is a length byte, the MAC bytes and a status byte; status 1 marks a
			// stored fingerprint, so downloaded picks either side of the split.
			if ((buffer.get() == 1) == downloaded) {
				macs.add(new String(mac));
			}
		}
		return macs;
	}

	@Test
	public void downloadStoresEveryFingerprintOfBothProviders() throws Exception {
		manager.download(BID, LocationManager.NETWORK_ALL, inbox);
		for (int provider : new int[] { WIFI, BLE }) {
			// For each provider, in order: 600, a 1604 whose arg1 is CODE_PROGRESS, then 602 with
			// arg1 0.
			inbox.await(600, provider);
			assertEquals(DownloadManager.CODE_PROGRESS, inbox.await(1604, provider).arg1);
			assertEquals(0, inbox.await(602, provider).arg1);
		}
		// The sample building has 5 WiFi and 4 BLE fingerprints, and no WiFi MAC is left without
		// one.
		assertEquals(5, stored(2, true).size());
		assertEquals(4, stored(1, true).size());
		assertTrue(stored(2, false).isEmpty());
		String info = DownloadManager.debugInfo(BID);
		assertTrue(info, info.contains(BID + "(WIFI):5/0/5") && info.contains(BID + "(BLE):4/0/4"));
	}

	@Test
	public void buildingsThatTheServerLacksOrHasNoBeaconsFor() throws Exception {
		manager.download("UNKNOWN", LocationManager.NETWORK_ALL, inbox);
		// A building the server does not know ends both providers with CODE_NOTHING.
		assertEquals(DownloadManager.CODE_NOTHING, inbox.await(602, WIFI).arg1);
		assertEquals(DownloadManager.CODE_NOTHING, inbox.await(602, BLE).arg1);
		manager.download("B000A2", LocationManager.NETWORK_ALL, inbox);
		// B000A2 gives 509 on the BLE side while the WiFi side still ends with 602.
		inbox.await(509, BLE);
		inbox.await(602, WIFI);
	}

	@Test
	public void fingerprintsComeInBatchesOf64OrOf1024() throws Exception {
		serveLargeBuilding(70);
		manager.init(config);
		manager.download(BID, LocationProvider.WIFI, LocationManager.NETWORK_ALL, inbox);
		// 70 MACs in batches of 64 make two batches, 64 and 6, so two 1604 messages arrive before
		// 602.
		inbox.await(1604);
		inbox.await(1604);
		inbox.await(602);
		assertEquals(70, stored(2, true).size());

		DownloadManager.destroy();
		// A new store file starts empty, so everything is fetched again; the manager is destroyed
		// and re-inited so that it works from the changed path and segment size.
		config.mSqlitePath = folder.getRoot() + "/large.db";
		config.mDownloadSegment = Configuration.DownloadSegment.LARGE_SEGMENT;
		DownloadManager.getInstance().init(config);
		DownloadManager.getInstance().download(BID, LocationProvider.WIFI, LocationManager.NETWORK_ALL, inbox);
		inbox.await(1604);
		inbox.await(602);
		// With the larger segment all 70 MACs fit in one batch, so no second 1604 follows the 602.
		assertFalse(inbox.has(1604));
	}

	@Test
	public void isDownloadedJudgesTheScanAndFetchesItsMacsFirst() throws Exception {
		serveLargeBuilding(70);
		manager.init(config);
		// Cancelling keeps the fetch to the one batch that the scan asks for.
		manager.cancelDownload();
		// :45 is the 70th MAC. A scan of one MAC with no stored fingerprint answers ERROR and
		// starts the fetch of the 64-MAC batch that holds it.
		assertEquals(TaskResult.ERROR, isDownloaded(scan("00:00:00:00:00:45")));
		inbox.await(1604);
		assertEquals(64, stored(2, true).size());
		assertTrue(stored(2, true).contains("00:00:00:00:00:45"));
		// Half a second with no 602 shows that the cancel stopped the download after that one
		// batch.
		Thread.sleep(500);
		assertFalse(inbox.has(602));

		// done holds the 64 fetched MACs, missing the other 6.
		List<String> done = stored(2, true), missing = stored(2, false);
		// Three stored MACs and three unstored ones answer PARTIAL, and the three missing ones are
		// then fetched.
		assertEquals(TaskResult.PARTIAL, isDownloaded(scan(done.get(0), done.get(1), done.get(2),
				missing.get(0), missing.get(1), missing.get(2))));
		inbox.await(1604);
		assertTrue(stored(2, true).containsAll(missing));
		// A MAC that the building lacks gives NOTHING. Two stored MACs give CANCEL where three
		// give OK.
		assertEquals(TaskResult.NOTHING, isDownloaded(scan("11:11:11:11:11:11")));
		assertEquals(TaskResult.CANCEL, isDownloaded(scan(done.get(0), done.get(1))));
		assertEquals(TaskResult.OK, isDownloaded(scan(done.get(0), done.get(1), done.get(2))));
	}

	@Test
	public void aBatchThatTheServerSendsNoRecordsForIsNotAskedForAgain() throws Exception {
		fetchOneBatchOf(70);
		// The sample building has none of the other 6 MACs, so their batch comes back with no records.
		server.stop(0);
		server = serve("stubs/building.txt");
		// Only the address is copied into the config object the manager was inited with, so no
		// re-init is needed; the config built here is thrown away.
		config.mServerAddress = config(server).mServerAddress;
		manager.download(BID, LocationProvider.WIFI, LocationManager.NETWORK_ALL, inbox);
		// arg1 0 on the 602 shows that the batch for the 6 MACs, which came back with no records,
		// ended the download instead of failing it.
		assertEquals(0, inbox.await(602).arg1);
	}

	@Test
	public void storedDataAnswersAfterANewInitWithoutServer() throws Exception {
		manager.download(BID, LocationManager.NETWORK_ALL, inbox);
		inbox.await(602, WIFI);
		inbox.await(602, BLE);
		DownloadManager.destroy();
		server.stop(0);
		manager = DownloadManager.getInstance();
		manager.init(config);
		// All three MACs are answered OK from the store alone, with no server running.
		assertEquals(TaskResult.OK, isDownloaded(scan("00:11:22:33:44:01", "00:11:22:33:44:02", "00:11:22:33:44:03")));
	}

	@Test
	public void failuresAreReportedWithTheirCause() throws Exception {
		server.stop(0);
		manager.download(BID, LocationProvider.WIFI, LocationManager.NETWORK_ALL, inbox);
		// With nothing listening, the WiFi download fails with 601 and arg1 1.
		assertEquals(1, inbox.await(601).arg1);

		server = serve("stubs/building.txt");
		// The server answers a path it does not know, so the BLE download also fails with 601.
		config.mServerAddress = config(server).mServerAddress + "/unknown";
		manager.download(BID, LocationProvider.BLE, LocationManager.NETWORK_ALL, inbox);
		assertEquals(1, inbox.await(601, BLE).arg1);

		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Robolectric's default active network is a mobile one, so a download limited to WiFi
		// networks is refused with ERROR_NETWORK_TYPE.
		manager.download("B000A2", LocationProvider.WIFI, LocationManager.NETWORK_WIFI, inbox);
		// Both downloads use WiFi, so the message is matched by its building ID in obj rather than
		// by arg2.
		assertEquals(DownloadManager.ERROR_NETWORK_TYPE, inbox.await(m -> m.what == 601 && "B000A2".equals(m.obj)).arg1);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		manager.download("B000A3", LocationProvider.WIFI, LocationManager.NETWORK_WIFI, inbox);
		// With no active network at all, the cause becomes ERROR_NETWORK.
		assertEquals(DownloadManager.ERROR_NETWORK, inbox.await(m -> m.what == 601 && "B000A3".equals(m.obj)).arg1);
	}

	/** A download that the server fails, cancelled while the failed stage waits for its retry. */
	void cancelWhileARetryWaits(int failure) throws Exception {
		String address = config.mServerAddress;
		config.mServerAddress = address + "/unknown";
		manager.download(BID, LocationProvider.WIFI, LocationManager.NETWORK_ALL, inbox);
		// The "/unknown" path makes the current stage fail; failure is the message that stage
		// reports, which carries arg1 1.
		assertEquals(1, inbox.await(failure).arg1);
		manager.cancelDownload();
		// The two seconds of clock let the time for the retry pass after the cancel; the address
		// is restored only afterwards, so the next download works.
		advance(2000);
		config.mServerAddress = address;
	}

	@Test
	public void aDownloadAfterACancelRunsTheStageThatTheCancelDropped() throws Exception {
		fetchOneBatchOf(150);
		// fetchOneBatchOf has already done the version check, so the failing stage is the one that
		// answers 603.
		cancelWhileARetryWaits(603);
		manager.download(BID, LocationManager.NETWORK_ALL, inbox);
		inbox.await(1604, WIFI);
		// 150 − 64 = 86 MACs remain, which is one batch of 64 and one of 22, so two 1604 messages
		// arrive before 602.
		inbox.await(1604, WIFI);
		inbox.await(602, WIFI);
		assertEquals(150, stored(2, true).size());

		// a new init checks the stored version again
		DownloadManager.destroy();
		manager = DownloadManager.getInstance();
		manager.init(config);
		// After the new init the version check runs again, so it is that stage that fails, with
		// 601.
		cancelWhileARetryWaits(601);
		manager.download(BID, LocationManager.NETWORK_ALL, inbox);
		inbox.await(600, WIFI);
		// The download now starts again from 600.
		inbox.await(602, WIFI);
	}
}
