/*
 * Stand-in for the native indoor engine, which cannot be had here (see README). Its store keeps
 * what DownloadManager saves in an SQLite file at Configuration.mSqlitePath; its locator turns a
 * scan and the stored fingerprints into a weighted centroid and moves it by steps and heading.
 * A fingerprint is the place of an access point: double x, double y, int floor.
 */
package com.autonavi.indoor.location;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.autonavi.indoor.entity.WorldPoint;
import com.autonavi.indoor.stub.WeightedCentroid;
import com.autonavi.indoor.util.MapUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class JNIWrapper {

	static final double STEP_LENGTH = 0.7;

	static SQLiteDatabase mDb;
	static boolean mUsedByLocation, mUsedByDownload;

	static String mBuildingID;
	static boolean mHasFix;
	static double mX, mY;
	static int mFloor;
	static float mPress;
	static int mScene;
	static int mHeard;
	static String mRecord = "";

	/**
	 * Opens the store for the location side (true) or the download side (false).
	 */
	public static synchronized void startJni(String sqlitePath, boolean byLocation) {
		if (byLocation) {
			mUsedByLocation = true;
		} else {
			mUsedByDownload = true;
		}
		if (mDb == null) {
			new File(sqlitePath).getAbsoluteFile().getParentFile().mkdirs();
			mDb = SQLiteDatabase.openOrCreateDatabase(sqlitePath, null);
			mDb.execSQL("CREATE TABLE IF NOT EXISTS version (type INTEGER, bid TEXT, version INTEGER, algo INTEGER, PRIMARY KEY (type, bid))");
			mDb.execSQL("CREATE TABLE IF NOT EXISTS mac (type INTEGER, bid TEXT, mac TEXT, PRIMARY KEY (type, bid, mac))");
			mDb.execSQL("CREATE TABLE IF NOT EXISTS finger (type INTEGER, bid TEXT, mac TEXT, data BLOB, PRIMARY KEY (type, bid, mac))");
		}
	}

	/**
	 * The store closes when neither side uses it.
	 */
	public static synchronized void stopJni(boolean byLocation) {
		if (byLocation) {
			mUsedByLocation = false;
		} else {
			mUsedByDownload = false;
		}
		if (!mUsedByLocation && !mUsedByDownload && mDb != null) {
			mDb.close();
			mDb = null;
		}
	}

	/**
	 * @return int version, int algo, int 1, int count, then per MAC a string and a status byte
	 *         (1 when its fingerprint is stored); empty when the building has no stored version
	 */
	public static synchronized byte[] jniLoadFingerVersion(int fingerType, String bid) {
		String[] args = { String.valueOf(fingerType), bid };
		Cursor c = mDb.rawQuery("SELECT version, algo FROM version WHERE type = ? AND bid = ?", args);
		try {
			if (!c.moveToFirst()) {
				return new byte[0];
			}
			Cursor macs = mDb.rawQuery("SELECT m.mac, f.mac IS NOT NULL FROM mac m LEFT JOIN finger f"
					+ " ON f.type = m.type AND f.bid = m.bid AND f.mac = m.mac WHERE m.type = ? AND m.bid = ?", args);
			ByteBuffer buffer = ByteBuffer.allocate(16 + macs.getCount() * 257);
			buffer.putInt(c.getInt(0)).putInt(c.getInt(1)).putInt(1).putInt(macs.getCount());
			while (macs.moveToNext()) {
				byte[] mac = macs.getString(0).getBytes();
				buffer.put((byte) mac.length).put(mac).put((byte) macs.getInt(1));
			}
			macs.close();
			return MapUtils.copyOf(buffer.array(), buffer.position());
		} finally {
			c.close();
		}
	}

	/**
	 * Keeps the version and MAC list that saveBuildingFingerVersion lays out. A new version drops
	 * the fingerprints stored for the old one.
	 */
	public static synchronized int jniSaveFingerVersion(int fingerType, String bid, byte[] buffer) {
		return inTransaction(() -> {
			ByteBuffer in = ByteBuffer.wrap(buffer);
			int version = in.getInt();
			int algo = in.getInt();
			in.getInt();
			int count = in.getInt();
			mDb.execSQL("DELETE FROM finger WHERE type = ? AND bid = ? AND NOT EXISTS"
					+ " (SELECT 1 FROM version v WHERE v.type = finger.type AND v.bid = finger.bid AND v.version = ?)",
					new Object[] { fingerType, bid, version });
			mDb.execSQL("DELETE FROM mac WHERE type = ? AND bid = ?", new Object[] { fingerType, bid });
			for (int i = 0; i < count; i++) {
				mDb.execSQL("INSERT OR REPLACE INTO mac VALUES (?, ?, ?)", new Object[] { fingerType, bid, MapUtils.getString(in) });
				in.get();
			}
			mDb.execSQL("INSERT OR REPLACE INTO version VALUES (?, ?, ?, ?)", new Object[] { fingerType, bid, version, algo });
		});
	}

	/**
	 * Keeps the records of a fingerprint reply: per MAC a string, an int length and the data.
	 */
	public static synchronized int jniSaveFinger(int fingerType, String bid, String extra, byte[] records) {
		return inTransaction(() -> {
			ByteBuffer in = ByteBuffer.wrap(records);
			while (in.hasRemaining()) {
				String mac = MapUtils.getString(in);
				byte[] data = new byte[in.getInt()];
				in.get(data);
				mDb.execSQL("INSERT OR REPLACE INTO finger VALUES (?, ?, ?, ?)", new Object[] { fingerType, bid, mac, data });
			}
		});
	}

	/**
	 * @return 0 when work is stored whole, -1 when it fails and nothing is stored
	 */
	static int inTransaction(Runnable work) {
		mDb.beginTransaction();
		try {
			work.run();
			mDb.setTransactionSuccessful();
			return 0;
		} catch (RuntimeException e) {
			return -1;
		} finally {
			mDb.endTransaction();
		}
	}

	public static synchronized void jniLocStart(String bid, int sensorType, boolean useOffline) {
		mBuildingID = bid;
		mHasFix = false;
		mHeard = 0;
	}

	public static synchronized void jniLocStop() {
		mBuildingID = null;
		mHasFix = false;
	}

	/**
	 * @param scan "id#rssi$id#rssi"; the position becomes the weighted centroid of the stored
	 *        access points heard, and stays as it was when none is stored
	 */
	public static synchronized void jniLocUpdateScan(String scan) {
		if (mBuildingID == null || mDb == null) {
			return;
		}
		List<double[]> heard = new ArrayList<double[]>();
		for (String pair : scan.split("\\$")) {
			String[] idRssi = pair.split("#");
			Cursor c = mDb.rawQuery("SELECT data FROM finger WHERE bid = ? AND mac = ?",
					new String[] { mBuildingID, idRssi[0].toUpperCase() });
			if (c.moveToFirst()) {
				ByteBuffer data = ByteBuffer.wrap(c.getBlob(0));
				heard.add(new double[] { data.getDouble(), data.getDouble(), data.getInt(), Integer.parseInt(idRssi[1]) });
			}
			c.close();
		}
		mHeard = heard.size();
		double[] p = WeightedCentroid.locate(heard);
		if (p != null) {
			mX = p[0];
			mY = p[1];
			mFloor = (int) p[2];
			mHasFix = true;
		}
	}

	/**
	 * Moves the position STEP_LENGTH metres a step along the heading (degrees, 0 along +y, 90
	 * along +x).
	 */
	public static synchronized void jniLocUpdateStep(int steps, double angle) {
		if (mHasFix) {
			mX += steps * STEP_LENGTH * Math.sin(Math.toRadians(angle));
			mY += steps * STEP_LENGTH * Math.cos(Math.toRadians(angle));
		}
	}

	public static synchronized void jniLocUpdatePress(float press) {
		mPress = press;
	}

	public static synchronized WorldPoint jniLocGetLocationResult() {
		WorldPoint p = new WorldPoint();
		p.x = mX;
		p.y = mY;
		p.layerId = mHasFix ? mFloor : -100;
		return p;
	}

	public static synchronized String jniLocGetDebugString() {
		return "heard=" + mHeard + ", scene=" + mScene + ", press=" + mPress + ", record=" + mRecord;
	}

	public static synchronized void jniLocSetScene(int scene) {
		mScene = scene;
	}

	public static synchronized void jniRecordLocationData(double x, double y, int floor) {
		mRecord = String.format("%.4f, %.4f, %d", x, y, floor);
	}
}
