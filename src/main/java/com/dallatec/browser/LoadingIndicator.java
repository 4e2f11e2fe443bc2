/*
 * Draws a centred message on a black rectangle, with a row of dots below it that grows by one on
 * each draw call and cycles from one to ten. show sets the text, resets the dots, marks the
 * indicator active and stamps the start time. draw paints on every call while text exists, and
 * clears the text only once the indicator is inactive and more than timeout (1500 ms) has passed
 * since show. isEmpty reports whether any text remains to draw.
 */
package com.dallatec.browser;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public final class LoadingIndicator {
	/**
	 * 点点数量
	 */
	int dotCount;

	Paint paint;

	Rect bounds;

	String text;

	/**
	 * 是否显示进度
	 */
	boolean active;

	/**
	 * 显示的开始时间
	 */
	long startTime;

	/**
	 * 显示的时长
	 */
	long timeout;

	public LoadingIndicator() {
		this.dotCount = 1;
		this.paint = new Paint();
		this.bounds = new Rect();
		this.active = false;
		this.startTime = 0L;
		this.timeout = 1500L;
	}

	public final void setBounds(Rect rect) {
		// Copies the coordinates, so later changes to the caller's Rect do not move the indicator.
		this.bounds.set(rect);
	}

	/**
	 * 初始化属性的值
	 */
	public final void show(String text) {
		// 已在显示时先清除旧的文案
		if (this.active) {
			clearText();
		}
		// 更新属性的值：显示的文案、显示的数量、是否激活、开始显示的时间
		this.text = text;
		this.dotCount = 1;
		this.active = true;
		this.startTime = System.currentTimeMillis();
	}

	private void deactivate() {
		this.active = false;
	}

	private void clearText() {
		this.text = null;
		this.dotCount = 1;
	}

	public final boolean isEmpty() {
		if (this.text == null)
			return true;
		return false;
	}

	public final void draw(Canvas canvas) {
		// 如果显示的文案为空则无需画
		if (this.text == null)
			return;
		this.paint.setColor(Color.BLACK);
		canvas.drawRect(this.bounds, this.paint);
		this.paint.setColor(Color.WHITE);
		this.paint.setTextAlign(Paint.Align.CENTER);
		this.paint.setTextSize(30.0F);
		canvas.drawText(this.text, this.bounds.centerX(), this.bounds.centerY(), this.paint);
		this.paint.setTextSize(5.0F);
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < this.dotCount; i++)
			buffer.append(".");
		canvas.drawText(buffer.toString(), this.bounds.centerX(), this.bounds.centerY() + 10, this.paint);
		// For example, the draw that shows ten dots raises the count to 11, which wraps back to
		// one.
		this.dotCount += 1;
		if (this.dotCount > 10)
			this.dotCount = 1;
		// Both conditions must hold, so an active indicator keeps drawing after the timeout has
		// passed.
		if ((System.currentTimeMillis() - this.startTime > this.timeout) && (!this.active))
			clearText();
	}
}
