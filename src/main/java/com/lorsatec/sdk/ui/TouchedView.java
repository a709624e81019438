package com.lorsatec.sdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.lorsatec.sdk.p2p.device.IAVListener;
import com.lorsatec.sdk.p2p.device.P2PDev;

/**
 * Shows the frames the attached camera decodes in software, each stretched over the whole view.
 * This is the software-decoder sibling of TouchedTextureView: frames arrive through
 * IAVListener.updateVFrame on the decoding thread and are drawn on the UI thread.
 */
public class TouchedView extends View implements IAVListener {

    private P2PDev mCamera;
    private int mSessionChannel = -1;
    private Bitmap mLastFrame;
    private final Object mFrameLock = new Object();
    private Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Rect mDestRect = new Rect();

    public TouchedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachCamera(P2PDev camera, int sessionChannel) {
        this.mCamera = camera;
        this.mSessionChannel = sessionChannel;
        camera.regAVListener(this);
    }

    public void deattachCamera() {
        if (mCamera != null) {
            mCamera.unregAVListener(this);
            this.mSessionChannel = -1;
            this.mCamera = null;
        }
    }

    /**
     * @return the last frame received, or null before the first one. It is the decoder's own
     *         bitmap, which later frames of the same size overwrite.
     */
    public Bitmap getLastFrame() {
        synchronized (mFrameLock) {
            return mLastFrame;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (mFrameLock) {
            if (mLastFrame == null || mLastFrame.isRecycled()) {
                return;
            }
            mDestRect.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(mLastFrame, null, mDestRect, mPaint);
        }
    }

    @Override
    public void updateAVInfo(int infoType, Object obj, int value1, int value2) {
    }

    @Override
    public void updateAVInfo2(int infoType, Object obj, int value1, int value2) {
    }

    @Override
    public void updateVFrame(Bitmap bitmap, Object obj) {
        // A null frame went to the hardware decoder's surface; the last picture stays shown.
        if (bitmap == null || obj != mCamera) {
            return;
        }
        synchronized (mFrameLock) {
            mLastFrame = bitmap;
        }
        postInvalidate();
    }
}
