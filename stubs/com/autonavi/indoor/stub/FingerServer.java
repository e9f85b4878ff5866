/*
 * Stand-in for the fingerprint and location server, which cannot be had here (see README). It
 * answers on loopback from a building file (stubs/building.txt is the sample):
 *   building <bid> <version> <algo> <providers: wifi, ble>
 *   <wifi|ble> <MAC> <x> <y> <floor>
 * POST /finger: the version check and the fingerprints, as DownloadManager's decoders read them.
 * POST /location: {"x", "y", "z"} from a posted scan, z -99 when no MAC is known.
 * A request that it cannot read gets a JSON status/info reply.
 * Run: java -cp target/classes com.autonavi.indoor.stub.FingerServer <port> <building file>
 */
package com.autonavi.indoor.stub;

import com.autonavi.indoor.download.ScanPacketEncoder;
import com.autonavi.indoor.util.MapUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class FingerServer {

	static class Building {
		int version;
		int algo;
		/** provider ("wifi", "ble") to MAC to {x, y, floor} */
		Map<String, Map<String, double[]>> macs = new HashMap<String, Map<String, double[]>>();
	}

	final Map<String, Building> mBuildings = new HashMap<String, Building>();

	public FingerServer(String buildingFile) throws IOException {
		Building building = null;
		for (String line : Files.readAllLines(Paths.get(buildingFile))) {
			String[] f = line.trim().split("\\s+");
			if (f[0].isEmpty() || f[0].startsWith("#")) {
				continue;
			}
			if (f[0].equals("building")) {
				building = new Building();
				building.version = Integer.parseInt(f[2]);
				building.algo = Integer.parseInt(f[3]);
				for (int i = 4; i < f.length; i++) {
					building.macs.put(f[i], new LinkedHashMap<String, double[]>());
				}
				mBuildings.put(f[1], building);
			} else {
				building.macs.get(f[0]).put(f[1].toUpperCase(), new double[] {
						Double.parseDouble(f[2]), Double.parseDouble(f[3]), Integer.parseInt(f[4]) });
			}
		}
	}

	/**
	 * Serves on 127.0.0.1; port 0 takes a free one.
	 */
	public HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server;
	}

	void handle(HttpExchange exchange) throws IOException {
		String json = null;
		byte[] reply = null;
		try {
			InputStream in = exchange.getRequestBody();
			String query = exchange.getRequestURI().getQuery();
			if (query != null && query.contains("enc=gzip")) {
				in = new GZIPInputStream(in);
			}
			ByteBuffer request = ByteBuffer.wrap(readAll(in));
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/finger")) {
				reply = finger(request);
			} else if (path.equals("/location")) {
				json = location(request);
			} else {
				throw new IllegalArgumentException(path);
			}
		} catch (RuntimeException e) {
			json = "{\"status\":\"0\",\"info\":\"INVALID_PARAMS\"}";
		}
		if (json != null) {
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			reply = json.getBytes();
		} else {
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		}
		exchange.sendResponseHeaders(200, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	byte[] finger(ByteBuffer request) {
		short action = request.getShort();
		String bid = MapUtils.getString(request);
		String provider = (action & 0x100) != 0 ? "ble" : "wifi";
		Building building = mBuildings.get(bid);
		Map<String, double[]> macs = building == null ? null : building.macs.get(provider);
		ByteBuffer out = ByteBuffer.allocate(64 + 256 + (macs == null ? 0 : macs.size() * 300));
		out.putShort(action).putInt(0).putInt(0).putInt(0);
		if ((action & 0xff) == 1) {
			// version check: online flag, then bid, version, algo and the MAC list
			request.getInt();
			if (macs == null) {
				out.put((byte) 0);
			} else {
				out.put((byte) 1);
				ScanPacketEncoder.putString(out, bid);
				out.putInt(building.version).put((byte) building.algo).putInt(macs.size());
				if (!macs.isEmpty()) {
					out.putInt(0).put((byte) 17);
					for (String mac : macs.keySet()) {
						out.put(mac.getBytes()).put((byte) 0);
					}
				}
			}
		} else if ((action & 0xff) == 0) {
			// fingerprints of the MACs asked for that the building knows
			out.putInt(building.version);
			int countAt = out.position();
			out.putInt(0);
			int found = 0;
			for (String mac : readMacs(request).keySet()) {
				double[] p = macs.get(mac);
				if (p != null) {
					ScanPacketEncoder.putString(out, mac);
					out.putInt(20).putDouble(p[0]).putDouble(p[1]).putInt((int) p[2]);
					found++;
				}
			}
			out.putInt(countAt, found);
		} else {
			throw new IllegalArgumentException("action " + action);
		}
		out.putInt(10, out.position());
		return MapUtils.copyOf(out.array(), out.position());
	}

	String location(ByteBuffer request) {
		short action = request.getShort();
		Building building = mBuildings.get(MapUtils.getString(request));
		Map<String, double[]> macs = building.macs.get((action & 0x100) != 0 ? "ble" : "wifi");
		List<double[]> heard = new ArrayList<double[]>();
		for (Map.Entry<String, Integer> scan : readMacs(request).entrySet()) {
			double[] p = macs.get(scan.getKey());
			if (p != null) {
				heard.add(new double[] { p[0], p[1], p[2], scan.getValue() });
			}
		}
		double[] p = WeightedCentroid.locate(heard);
		if (p == null) {
			p = new double[] { 0, 0, -99 };
		}
		return String.format("{\"x\":%s,\"y\":%s,\"z\":%d}", p[0], p[1], (int) p[2]);
	}

	/** int count, then per MAC a string and an RSSI byte */
	static Map<String, Integer> readMacs(ByteBuffer request) {
		Map<String, Integer> macs = new LinkedHashMap<String, Integer>();
		for (int i = request.getInt(); i > 0; i--) {
			macs.put(MapUtils.getString(request).toUpperCase(), (int) request.get());
		}
		return macs;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		new FingerServer(args[1]).start(Integer.parseInt(args[0]));
		System.out.println("FingerServer on 127.0.0.1:" + args[0] + " with " + args[1]);
	}
}
