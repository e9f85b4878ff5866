/*
 * Runs the SDK end to end in a Robolectric JVM. It replays a recorded walk through LocationManager
 * and prints every message the app Handler receives. The test initialises with a Configuration,
 * waits for start-up, requests updates, lets the replay run, then removes updates and destroys the
 * manager. The calls must come in that order, because LocationManager needs init before it can
 * locate.
 */
package com.autonavi.indoor.example;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.autonavi.indoor.constant.Configuration;
import com.autonavi.indoor.entity.LocationResult;
import com.autonavi.indoor.location.LocationManager;
import com.autonavi.indoor.util.MessageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK as an app uses it, with Robolectric as the phone: it replays example/walk.txt through
 * LocationManager against the stand-in server, and prints what its Handler gets. Run it as the
 * README says, with the server started first.
 */
@RunWith(RobolectricTestRunner.class)
public class WalkExample {

	/**
	 * Bound to the main looper, so it only receives messages while run() idles that looper.
	 */
	final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// A 201 message carries a LocationResult in obj; every other code, such as 203 after
			// init, is printed as a bare status.
			if (msg.what == MessageHelper.MSG_LOCATION_RESULT) {
				LocationResult r = (LocationResult) msg.obj;
				// arg1 is 1 when MessageHelper published the result as an online fix.
				System.out.printf("location x=%.1f y=%.1f floor=%d%s%n", r.x, r.y, r.z, msg.arg1 == 1 ? " (online)" : "");
			} else {
				System.out.println("status " + msg.what);
			}
		}
	};

	@Test
	public void walk() throws Exception {
		Configuration config = new Configuration(RuntimeEnvironment.getApplication());
		// The "server" system property overrides the default address, so the same test can reach
		// another server.
		config.mServerAddress = System.getProperty("server", "http://127.0.0.1:8089");
		config.mSimulateFile = "example/walk.txt";
		// A new temp directory for each run, so fingerprints downloaded by an earlier run are
		// never reused.
		config.mSqlitePath = Files.createTempDirectory("walk") + "/finger.db";
		// Lets results be reported every 200 ms instead of the default 1000 ms.
		config.mReportInterval = 200;
		LocationManager manager = LocationManager.getInstance();
		manager.init("B000A1", config, handler);
		// Gives init one simulated second to finish before updates are requested.
		run(1000);
		// Replay and reporting start only here, when the handler becomes a location listener.
		manager.requestLocationUpdates(handler);
		run(7000);
		manager.removeUpdates(handler);
		// Drains any messages still queued before destroy tears the threads down.
		run(500);
		manager.destroy();
		System.out.println("done");
	}

	/** Lets the phone run for ms of its clock. */
	void run(long ms) throws InterruptedException {
		// 1000 ms gives 10 steps of 100 ms each.
		for (long t = 0; t < ms; t += 100) {
			// Advances the main looper's clock by 100 ms and runs the messages that fall due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// The real sleep gives background HandlerThreads time to post their replies back to
			// the main looper.
			Thread.sleep(50);
		}
	}
}
