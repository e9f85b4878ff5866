/*
 * Null-tolerant emptiness and length checks, the length-prefixed string reading that matches
 * ScanPacketEncoder, array copies, and the gzip request encoding used by online location.
 */
package com.autonavi.indoor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class MapUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> m) {
		return m == null || m.isEmpty();
	}

	public static boolean isEmpty(byte[] b) {
		return b == null || b.length == 0;
	}

	public static int length(byte[] b) {
		return b == null ? 0 : b.length;
	}

	public static int length(Map<?, ?> m) {
		return m == null ? 0 : m.size();
	}

	/**
	 * 读取一个字符串: 一个长度字节, 然后是字符串的字节
	 */
	public static String getString(ByteBuffer buffer) {
		// The mask reads the length byte as unsigned, so 0xC8 means 200 and not -56.
		return getString(buffer, buffer.get() & 0xff);
	}

	/**
	 * 读取 length 个字节的字符串
	 */
	public static String getString(ByteBuffer buffer, int length) {
		byte[] b = new byte[length];
		buffer.get(b);
		// Uses the platform default charset, the same one ScanPacketEncoder writes with.
		return new String(b);
	}

	public static byte[] copyOf(byte[] b, int length) {
		return Arrays.copyOf(b, length);
	}

	public static byte[] copyOf(byte[] b, int from, int to) {
		return Arrays.copyOfRange(b, from, to);
	}

	/**
	 * 请求体以gzip压缩传输, 地址上以 enc=gzip 标明
	 */
	public static String amapEncodeUrl(String url) {
		// "X/location" becomes "X/location?enc=gzip", and "X?a=1" becomes "X?a=1&enc=gzip".
		return url + (url.contains("?") ? "&" : "?") + "enc=gzip";
	}

	public static byte[] amapEncodeBody(byte[] body) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(body);
		// Closing the stream writes the gzip trailer; without it the output would be incomplete.
		gzip.close();
		return out.toByteArray();
	}
}
