/*
 * A small stand-in for the open-source UI library view com.victor.loading.rotate.RotateLoading
 * (a rotating-arc loading spinner), written from the app's calls: it is placed in layouts and the
 * app calls start(). While started it draws two opposite arcs that turn a little on every frame
 * (invalidate + postDelayed); it stops turning when it leaves the window.
 */
package com.victor.loading.rotate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RotateLoading extends View {

	private static final long FRAME_DELAY_MILLIS = 16;
	private static final float DEGREES_PER_FRAME = 10f;
	private static final float ARC_SWEEP = 100f;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arcBounds = new RectF();
	private float angle;
	private boolean started;

	private final Runnable nextFrame = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			angle = (angle + DEGREES_PER_FRAME) % 360f;
			invalidate();
			postDelayed(this, FRAME_DELAY_MILLIS);
		}
	};

	public RotateLoading(Context context) {
		this(context, null);
	}

	public RotateLoading(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setColor(0xFF2B6CB0);
		paint.setStrokeWidth(6f * context.getResources().getDisplayMetrics().density);
	}

	/** Shows the spinner and starts turning it. */
	public void start() {
		started = true;
		setVisibility(VISIBLE);
		removeCallbacks(nextFrame);
		post(nextFrame);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(nextFrame);
		started = false;
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!started) {
			return;
		}
		float inset = paint.getStrokeWidth() / 2f;
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
				getHeight() - getPaddingTop() - getPaddingBottom());
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
		arcBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
		canvas.drawArc(arcBounds, angle, ARC_SWEEP, false, paint);
		canvas.drawArc(arcBounds, angle + 180f, ARC_SWEEP, false, paint);
	}
}
