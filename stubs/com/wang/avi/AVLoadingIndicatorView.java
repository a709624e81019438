/*
 * A small stand-in for the open-source UI library view com.wang.avi.AVLoadingIndicatorView
 * (animated loading indicators), written from the app's calls: it is placed in layouts and the
 * app calls smoothToShow(). That fades the view in and starts a turning arc, animated with a
 * ValueAnimator that runs while the view is in the window.
 */
package com.wang.avi;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class AVLoadingIndicatorView extends View {

	private static final long TURN_MILLIS = 1000;
	private static final long FADE_IN_MILLIS = 300;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arcBounds = new RectF();
	private ValueAnimator turnAnimator;
	private float angle;

	public AVLoadingIndicatorView(Context context) {
		this(context, null);
	}

	public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(0xFFFFFFFF);
		paint.setStrokeWidth(4f * context.getResources().getDisplayMetrics().density);
	}

	/** Fades the indicator in and starts its animation. */
	public void smoothToShow() {
		setAlpha(0f);
		setVisibility(VISIBLE);
		animate().alpha(1f).setDuration(FADE_IN_MILLIS).start();
		startTurning();
	}

	private void startTurning() {
		if (turnAnimator != null) {
			turnAnimator.cancel();
		}
		turnAnimator = ValueAnimator.ofFloat(0f, 360f);
		turnAnimator.setDuration(TURN_MILLIS);
		turnAnimator.setRepeatCount(ValueAnimator.INFINITE);
		turnAnimator.setInterpolator(new LinearInterpolator());
		turnAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				angle = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		turnAnimator.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		if (turnAnimator != null) {
			turnAnimator.cancel();
			turnAnimator = null;
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (turnAnimator == null) {
			return;
		}
		float inset = paint.getStrokeWidth() / 2f;
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
		arcBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
		canvas.drawArc(arcBounds, angle, 270f, false, paint);
	}
}
