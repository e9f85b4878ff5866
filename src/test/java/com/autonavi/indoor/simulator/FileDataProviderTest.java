/*
 * Replays a recording file through FileDataProvider and checks what reaches the Inbox: WiFi scans
 * (1201), BLE scans (1202), pressure (100) and, only with PDR on, steps (101). replay writes the
 * file, inits the provider and advances the clock one second, which covers every record time used
 * here.
 */
package com.autonavi.indoor.simulator;

import com.autonavi.indoor.Fixture;
import com.autonavi.indoor.Fixture.Inbox;
import com.autonavi.indoor.constant.Configuration;
import com.autonavi.indoor.entity.PedData;
import com.autonavi.indoor.entity.PressData;
import com.autonavi.indoor.entity.ScanData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FileDataProviderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	final FileDataProvider provider = new FileDataProvider();
	final Inbox inbox = new Inbox();

	void replay(String recording) throws Exception {
		Configuration config = new Configuration(RuntimeEnvironment.getApplication());
		config.mSimulateFile = folder.getRoot() + "/walk.txt";
		// null leaves the file absent, for the missing-file test.
		if (recording != null) {
			Files.write(new File(config.mSimulateFile).toPath(), recording.getBytes());
		}
		provider.init(config);
		provider.registerListener(inbox);
		Fixture.advance(1000);
	}

	@Test
	public void recordsReplayInOrderAndStepsOnlyWithPdr() throws Exception {
		replay("# comment\n\n"
				+ "100 wifi aa:bb:cc:dd:ee:01,-50 AA:BB:CC:DD:EE:02,-70\n"
				+ "x ble AA:BB:CC:DD:EE:09,-10\n"
				+ "200 ble c0:00:00:00:00:01,-60\n"
				+ "300 step 2 45.5\n"
				+ "400 press 1001.25\n"
				+ "500 jump 1\n");
		// The comment and blank lines and the line whose time is x are skipped; MACs come
		// upper-cased, so aa:bb:cc:dd:ee:01 reads as AA:BB:CC:DD:EE:01, and WiFi scans have mType
		// 0, BLE scans 1.
		ScanData wifi = (ScanData) inbox.await(1201).obj;
		assertEquals(0, wifi.mType);
		assertEquals("AA:BB:CC:DD:EE:01", wifi.scans_.get(0).mID);
		assertEquals(-70, wifi.scans_.get(1).mRSSI);
		ScanData ble = (ScanData) inbox.await(1202).obj;
		assertEquals(1, ble.mType);
		assertEquals(1, ble.size());
		assertEquals(1001.25f, ((PressData) inbox.await(100).obj).mPress, 0);
		assertEquals(1001.25f, provider.mLastPress, 0);
		// The step line updates the angle even though, with PDR off, no step message is sent.
		assertEquals(45.5, provider.mLastAngle, 0);
		assertFalse(inbox.has(101));
		provider.unregisterListener(inbox);

		provider.mEnablePdr = true;
		provider.registerListener(inbox);
		Fixture.advance(1000);
		// On re-registering with PDR on, the step line is replayed as a message carrying its 2
		// steps.
		assertEquals(2, ((PedData) inbox.await(101).obj).mStep);
		provider.unregisterListener(inbox);
		replay("100 wifi AA:BB:CC:DD:EE:01,-50\n");
		// A file with no step or press line leaves both values at 0, so nothing carries over from
		// the previous replay.
		assertEquals(0, provider.mLastAngle, 0);
		assertEquals(0, provider.mLastPress, 0);
		provider.destroy();
	}

	@Test
	public void aMissingFileReplaysNothing() throws Exception {
		replay(null);
		// With no file there is nothing to replay, so no message of any kind arrives.
		assertFalse(inbox.has(m -> true));
		provider.destroy();
	}
}
