/*
 * Part of the stand-ins in stubs/: the position rule shared by the stand-in engine (JNIWrapper)
 * and the stand-in server (FingerServer). Not the real engine's algorithm.
 */
package com.autonavi.indoor.stub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeightedCentroid {

	/**
	 * @param heard each a heard access point: {x, y, floor, rssi}
	 * @return {x, y, floor}: the floor whose access points weigh most, and the centroid of its
	 *         access points weighted by 10^(rssi/20); null when nothing was heard
	 */
	public static double[] locate(List<double[]> heard) {
		if (heard.isEmpty()) {
			return null;
		}
		Map<Integer, Double> floorWeights = new HashMap<Integer, Double>();
		int floor = 0;
		double best = -1;
		for (double[] ap : heard) {
			double w = floorWeights.merge((int) ap[2], Math.pow(10, ap[3] / 20), Double::sum);
			if (w > best) {
				best = w;
				floor = (int) ap[2];
			}
		}
		double x = 0, y = 0, sum = 0;
		for (double[] ap : heard) {
			if ((int) ap[2] == floor) {
				double w = Math.pow(10, ap[3] / 20);
				x += w * ap[0];
				y += w * ap[1];
				sum += w;
			}
		}
		return new double[] { x / sum, y / sum, floor };
	}
}
