/*
 * Wraps the scan list itself, not a copy, so clear() empties the caller's list. Both the encoder
 * and OnlineLocator read scans_ directly.
 */
package com.autonavi.indoor.entity;

import java.util.ArrayList;

/**
 * 一次扫描的结果. mType: 0 为WiFi, 1 为BLE
 */
public class ScanData {
	public long mTime;
	public int mType;
	public ArrayList<ScanPair> scans_;

	public ScanData(long time, int type, ArrayList<ScanPair> scans) {
		mTime = time;
		mType = type;
		scans_ = scans;
	}

	public int size() {
		return scans_.size();
	}

	public void clear() {
		scans_.clear();
	}
}
