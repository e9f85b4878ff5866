/*
 * A plain holder for one location fix as delivered to the app.
 */
package com.autonavi.indoor.entity;

/**
 * 发给应用的定位结果: x, y 坐标, z 楼层, r 精度(米), a 方向(度), o 来源
 */
public class LocationResult {
	public double x;
	public double y;
	public int z;
	public float r;
	public float a;
	public int o;
}
