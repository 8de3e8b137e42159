/*
 * Draws a dark gray rounded bar with a white rounded indicator one page wide at a pixel offset.
 * Changing the page, the page count or the offset redraws the view and restarts a fade that starts
 * two seconds later, lasts 500 ms and leaves the view fully transparent.
 */
package com.solbevo.horizon.client.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

public class PageControl extends View {

	private int pageCount;
	private int currentPage;
	private int indicatorOffset;
	private int animationDuration = 500;
	private float cornerRadius = 5;
	private Paint backgroundPaint = new Paint();
	private Paint indicatorPaint;
	private RectF backgroundRect;
	private RectF indicatorRect;
	private Animation fadeAnimation;
	
	public PageControl(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PageControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		backgroundPaint.setColor(Color.DKGRAY);
		backgroundRect = new RectF();

		indicatorRect = new RectF();
		indicatorPaint = new Paint();
		indicatorPaint.setColor(Color.WHITE);

		fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeAnimation.setDuration(500);
		fadeAnimation.setRepeatCount(0);
		fadeAnimation.setInterpolator(new LinearInterpolator());
		fadeAnimation.setFillEnabled(true);
		fadeAnimation.setFillAfter(true);
	}

	public void startFade() {
		// Clearing first cancels any fade already running, so each change restarts the two-second
		// wait.
		clearAnimation();
		fadeAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis()
				+ 2000);
		setAnimation(fadeAnimation);
	}
	
	public int getPageWidth() {
		// Integer division: a 300-pixel view with 4 pages gives 75.
		return getWidth() / pageCount;
	}
	
	public void setCurrentPage(int currentPage) {
		if (this.currentPage == currentPage) {
			return;
		}
		this.currentPage = currentPage;
		// Page 2 of 4 on a 300-pixel view puts the indicator at 150; before layout the width is 0,
		// so the offset is 0.
		indicatorOffset = currentPage * getPageWidth();
		
		invalidate();
		startFade();
	}
	
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
		invalidate();
		startFade();
	}
	
	/**
	 * Sets the indicator position in pixels directly, without changing currentPage.
	 */
	public void setIndicatorOffset(int indicatorOffset) {
		if (this.indicatorOffset == indicatorOffset) {
			return;
		}
		this.indicatorOffset = indicatorOffset;
		invalidate();
		startFade();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Draw background
		backgroundRect.set(0, 0, getWidth(), getHeight());
		canvas.drawRoundRect(backgroundRect, cornerRadius, cornerRadius,
				backgroundPaint);

		// With no pages only the background is drawn.
		if (pageCount == 0) {
			return;
		}
		// Draw indicator
		indicatorRect.set(indicatorOffset, 0, indicatorOffset + getWidth()
				/ pageCount, getHeight());
		// The indicator width is the same integer page width that getPageWidth returns.
		canvas.drawRoundRect(indicatorRect, cornerRadius, cornerRadius,
				indicatorPaint);
	}

}
