/*
 * A plain holder for an engine position.
 */
package com.autonavi.indoor.entity;

/**
 * 定位引擎给出的位置. layerId 不大于 -100 时表示没有定位结果
 */
public class WorldPoint {
	public double x;
	public double y;
	public int layerId;
}
