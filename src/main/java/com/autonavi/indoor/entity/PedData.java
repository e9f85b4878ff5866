/*
 * A plain holder for one step event.
 */
package com.autonavi.indoor.entity;

/**
 * PDR 检测到的步数与当时的方向(度)
 */
public class PedData {
	public int mStep;
	public double mAngle;

	public PedData(int step, double angle) {
		mStep = step;
		mAngle = angle;
	}
}
