/*
 * Stand-in for the Baidu map SDK's Stroke (com.baidu.mapapi.map): a circle's outline.
 */
package com.baidu.mapapi.map;

public class Stroke {

	final int strokeWidth;
	final int color;

	public Stroke(int width, int color) {
		this.strokeWidth = width;
		this.color = color;
	}
}
