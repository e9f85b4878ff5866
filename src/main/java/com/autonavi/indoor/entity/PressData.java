/*
 * A plain holder for one pressure reading.
 */
package com.autonavi.indoor.entity;

/**
 * 气压计读数, hPa
 */
public class PressData {
	public float mPress;

	public PressData(float press) {
		mPress = press;
	}
}
