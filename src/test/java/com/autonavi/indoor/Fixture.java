/*
 * Gives each test a FingerServer serving stubs/building.txt, an Inbox that keeps the messages sent
 * to an app, and Configurations that point the library at that server and at a store in a
 * temporary folder. JUnit runs these @Before methods ahead of a subclass's own, so a subclass may
 * call config(server) in its setup, and stopServer runs after the subclass's @After. A test that
 * replaces the server must assign the new one to the field, because only that one is stopped.
 */
package com.autonavi.indoor;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.autonavi.indoor.constant.Configuration;
import com.autonavi.indoor.stub.FingerServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The stand-in server on a free loopback port, a store in a fresh folder, and an app's Handler. */
public abstract class Fixture {
	/**
	 * The folder is deleted after each test, so every test starts with no finger.db.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected HttpServer server;
	protected Inbox inbox;

	@Before
	public void startServer() throws Exception {
		server = serve("stubs/building.txt");
		inbox = new Inbox();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	protected HttpServer serve(String buildingFile) throws Exception {
		return new FingerServer(buildingFile).start(0);
	}

	/** Lets ms pass on the clock that delayed messages of every Looper follow, and 50 ms of real time. */
	public static void advance(long ms) throws InterruptedException {
		// idleFor also runs every task that falls due in that span; the sleep gives threads that
		// run on real time, such as the Inbox's, time to handle what those tasks sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Thread.sleep(50);
	}

	protected Configuration config(HttpServer server) {
		// Each call returns a new object, so a test's changes to one reach no other.
		Configuration config = new Configuration(RuntimeEnvironment.getApplication());
		config.mServerAddress = "http://127.0.0.1:" + server.getAddress().getPort();
		// Every config of one test uses this path, so what is stored through one is read through
		// the next.
		config.mSqlitePath = folder.getRoot() + "/finger.db";
		return config;
	}

	/** An app's Handler on a thread of its own: keeps every message it gets. */
	public static class Inbox extends Handler {
		final List<Message> received = new ArrayList<Message>();

		public Inbox() {
			// The Inbox runs on its own thread because the test thread drives the main Looper, and
			// await blocks the test thread; a main-Looper Inbox could never receive the message it
			// waits for.
			super(looper());
		}

		static Looper looper() {
			HandlerThread thread = new HandlerThread("app");
			thread.start();
			return thread.getLooper();
		}

		@Override
		public synchronized void handleMessage(Message msg) {
			// The copy is needed because the Looper recycles msg once handleMessage returns, which
			// would clear the kept fields; notifyAll wakes an await that is waiting.
			received.add(Message.obtain(msg));
			notifyAll();
		}

		/** Takes the first message kept that matches, waiting up to 10 s for it. */
		public synchronized Message await(Predicate<Message> match) throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			// now < end keeps the timeout above zero, since wait(0) would wait with no limit; wait
			// releases the lock so handleMessage can add messages meanwhile.
			for (long now; (now = System.currentTimeMillis()) < end; wait(end - now)) {
				for (Message msg : received) {
					if (match.test(msg)) {
						// Returning straight after the removal means the loop never goes on over
						// the changed list.
						received.remove(msg);
						return msg;
					}
				}
			}
			// fail throws, so the return is there only for the compiler.
			fail("no message matched; got " + received);
			return null;
		}

		public Message await(int what) throws InterruptedException {
			return await(m -> m.what == what);
		}

		/** arg2 is 1 for BLE and 2 for WiFi in DownloadManager's callbacks. */
		public Message await(int what, int arg2) throws InterruptedException {
			return await(m -> m.what == what && m.arg2 == arg2);
		}

		public synchronized void clear() {
			received.clear();
		}

		public boolean has(int what) {
			return has(m -> m.what == what);
		}

		public synchronized boolean has(Predicate<Message> match) {
			return received.stream().anyMatch(match);
		}
	}
}
