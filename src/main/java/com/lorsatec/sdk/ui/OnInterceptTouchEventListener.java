package com.lorsatec.sdk.ui;

import android.view.MotionEvent;

/**
 * Told of every touch event that passes through an InterceptTouchEventRelativeLayout on its way
 * to the children.
 */
public interface OnInterceptTouchEventListener {

    void onInterceptTouchEvent(MotionEvent event);
}
