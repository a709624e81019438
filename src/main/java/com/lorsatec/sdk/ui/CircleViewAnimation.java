package com.lorsatec.sdk.ui;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Sweeps a CircleView's arc from one angle to another over the animation's duration.
 */
public class CircleViewAnimation extends Animation {

    private CircleView mCircleView;
    private float mOldAngle;
    private float mNewAngle;

    /**
     * Sweeps from the angle the view shows now to newAngle.
     */
    public CircleViewAnimation(CircleView circleView, int newAngle) {
        this(circleView, circleView.getAngle(), newAngle);
    }

    public CircleViewAnimation(CircleView circleView, int oldAngle, int newAngle) {
        this(circleView, (float) oldAngle, (float) newAngle);
    }

    private CircleViewAnimation(CircleView circleView, float oldAngle, float newAngle) {
        mCircleView = circleView;
        mOldAngle = oldAngle;
        mNewAngle = newAngle;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        mCircleView.setAngle(mOldAngle + (mNewAngle - mOldAngle) * interpolatedTime);
    }
}
