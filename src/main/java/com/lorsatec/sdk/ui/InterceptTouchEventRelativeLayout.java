package com.lorsatec.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that shows each touch event to a listener before its children get it. The
 * layout never takes the events away from the children.
 */
public class InterceptTouchEventRelativeLayout extends RelativeLayout {

    private OnInterceptTouchEventListener mListener;

    public InterceptTouchEventRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnInterceptTouchEventListener(OnInterceptTouchEventListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mListener != null) {
            mListener.onInterceptTouchEvent(event);
        }
        return super.onInterceptTouchEvent(event);
    }
}
