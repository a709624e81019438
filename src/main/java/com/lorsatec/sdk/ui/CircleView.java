package com.lorsatec.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws an arc of a ring, starting at the top and running clockwise over the set angle (360 is
 * the whole ring). The ring is the largest circle that fits the view, its stroke kept inside.
 */
public class CircleView extends View {

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mRect = new RectF();
    private float mAngle = 0;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void setStrokeWidth(int strokeWidth) {
        mPaint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    /**
     * @param angle the arc's sweep in degrees, from the top clockwise
     */
    public void setAngle(float angle) {
        mAngle = angle;
        invalidate();
    }

    public float getAngle() {
        return mAngle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The stroke is centred on the circle, so the radius leaves half of it inside the view.
        float radius = (Math.min(width, height) - mPaint.getStrokeWidth()) / 2;
        if (radius <= 0) {
            return;
        }
        float centerX = getPaddingLeft() + width / 2;
        float centerY = getPaddingTop() + height / 2;
        mRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        canvas.drawArc(mRect, -90, mAngle, false, mPaint);
    }
}
