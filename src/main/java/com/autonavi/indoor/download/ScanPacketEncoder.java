/*
 * Builds the binary request bodies sent to the server: a version check and a scan list for
 * fingerprint download or online location. Each body is written into a ByteBuffer sized for the
 * worst case and then trimmed to the bytes actually written.
 */
package com.autonavi.indoor.download;

import com.autonavi.indoor.entity.ScanData;
import com.autonavi.indoor.entity.ScanPair;
import com.autonavi.indoor.util.MapUtils;

import java.nio.ByteBuffer;

/**
 * 请求包: short 动作码 (DownloadManager 的 ACTIONGCODE_*), 楼宇id, 然后是各请求的内容.
 * 字符串为一个长度字节加字符串的字节.
 */
public class ScanPacketEncoder {

	/**
	 * 版本检查: 动作码 MACLIST_WIFI 或 MACLIST_BLE, bid, int 客户端已有的版本
	 */
	public static byte[] encodeDeviceInfo(String bid, boolean isWifi, int version) {
		// 7 + 255 covers the 2-byte action, the 1-byte length, up to 255 bid bytes and the 4-byte
		// version. A 6-byte bid gives 2 + 1 + 6 + 4 = 13 bytes.
		ByteBuffer buffer = ByteBuffer.allocate(7 + 255);
		buffer.putShort(isWifi ? DownloadManager.ACTIONGCODE_MACLIST_WIFI : DownloadManager.ACTIONGCODE_MACLIST_BLE);
		putString(buffer, bid);
		buffer.putInt(version);
		return MapUtils.copyOf(buffer.array(), buffer.position());
	}

	/**
	 * 指纹请求及在线定位: 动作码 FINGERPRINT_WIFI 或 FINGERPRINT_BLE, bid, int mac个数, 每个mac及一个信号强度字节
	 */
	public static byte[] encodeScanData(String bid, boolean isWifi, ScanData scanData) {
		// Each pair needs at most 257 bytes: a length byte, up to 255 id bytes and one RSSI byte.
		// With bid "B000A1" and one 17-character MAC, the body is 2 + 1 + 6 + 4 + 1 + 17 + 1 = 32
		// bytes.
		ByteBuffer buffer = ByteBuffer.allocate(7 + 255 + scanData.size() * 257);
		buffer.putShort(isWifi ? DownloadManager.ACTIONGCODE_FINGERPRINT_WIFI : DownloadManager.ACTIONGCODE_FINGERPRINT_BLE);
		putString(buffer, bid);
		buffer.putInt(scanData.size());
		for (ScanPair pair : scanData.scans_) {
			putString(buffer, pair.mID);
			// The RSSI keeps only its low byte, so -60 is written as 0xC4.
			buffer.put((byte) pair.mRSSI);
		}
		return MapUtils.copyOf(buffer.array(), buffer.position());
	}

	public static void putString(ByteBuffer buffer, String s) {
		// Uses the platform default charset; MapUtils.getString decodes it the same way.
		byte[] b = s.getBytes();
		buffer.put((byte) b.length);
		buffer.put(b);
	}
}
