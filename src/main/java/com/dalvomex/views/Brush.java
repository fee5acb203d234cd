/*
 * Holds a stroke width and color and copies them onto an Android Paint, which it sets to
 * anti-aliased fill style.
 */
package com.dalvomex.views;

import android.graphics.Color;
import android.graphics.Paint;

public class Brush {
	private float size = 5.0f;
	private int color = Color.RED;

	public Brush(float size, int color) {
		this.size = size;
		this.color = color;
	}

	public void setSize(float size) {
		this.size = size;
	}

	public float getSize() {
		return size;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	/**
	 * Overwrites only color, anti-aliasing, style and stroke width on the given Paint and leaves
	 * its other settings as they were.
	 */
	public void update(Paint paint) {
		paint.setColor(this.getColor());
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(this.getSize());
	}
}
