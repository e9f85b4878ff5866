/*
 * A plain holder for one scanned device.
 */
package com.autonavi.indoor.entity;

/**
 * 一个扫描到的WiFi或BLE设备: mac地址与信号强度
 */
public class ScanPair {
	public String mID;
	public int mRSSI;

	public ScanPair(String id, int rssi) {
		mID = id;
		mRSSI = rssi;
	}
}
