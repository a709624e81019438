/*
 * Shows a P2PDev camera's video and turns touches into either digital pinch-zoom and pan of the
 * displayed image, applied through a transform matrix, or pan/tilt commands sent to the camera.
 * The touch listener passes every event to a ScaleGestureDetector and a GestureDetector, then runs
 * a mode state machine (NONE, DRAG, ZOOM, ZOOM_MOVE) that decides what the gesture does. cScale,
 * newScale and cCenterPoint are shared by the zoom helpers and feed performTransform. Pan/tilt and
 * long-press centering need attachCamera first, and the nested listener hands the texture surface
 * to whichever camera is attached.
 */
package com.lorsatec.sdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.lorsatec.sdk.general.CountDownTimer;
import com.lorsatec.sdk.p2p.device.P2PDev;
import com.lorsatec.sdk.p2p.device.extend.DebugName;
import com.lorsatec.sdk.p2p.device.extend.EX_IOCTRL_PTAction;

public class TouchedTextureView extends TextureView implements GestureDetector.OnGestureListener {

    private boolean DEBUG = false;
    private static final String TAG = "jsw-touchtexture";
    Bitmap bitmap;
    Canvas canvas;

    // touch states
    static final int NONE = 0;
    /**
     * DRAG comes from a first finger on an idle view, ZOOM from a second finger or a scale
     * gesture, and ZOOM_MOVE from a fresh first finger while still in ZOOM, which pans the zoomed
     * image.
     */
    static final int DRAG = 1;
    static final int ZOOM = 2;
    static final int ZOOM_MOVE = 3;

    private P2PDev mCamera;
    private EX_IOCTRL_PTAction mEX_IOCTRL_PTAction;
    private int mSessionChannel = -1;
    /**
     * In ZOOM_MOVE a move must exceed 1/30 of the view size before the image pans; for a 900 px
     * wide view that is 30 px horizontally.
     */
    private static final float IMAGE_DEVIDER = 30f;
    /**
     * Set while a pan/tilt command is in flight; any further command is dropped until the timer in
     * sendIOCtrl_PTAction clears it.
     */
    private boolean lockPT = false;

    public Matrix mMatrix = new Matrix();

    private float mOldDistance;
    private final float MIN_SCALE = 1.0f;

    private int mMode = NONE;
    public boolean enableGesture = true;

    Context context;
    GestureDetector mGestureDetector;
    PointF mStartPoint = new PointF();

    /**
     * cScale is the committed zoom factor, newScale the live factor during a pinch, and
     * cCenterPoint the view-coordinate point shown at the middle of the zoomed image.
     */
    float cScale = 1f;
    float newScale = 1f;
    PointF cCenterPoint = new PointF(0f, 0f);

    ScaleGestureDetector mScaleDetector;

    public TouchedTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setClickable(true);
        this.context = context;

        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(this);

        setLongClickable(true);

        setOnTouchListener(TouchListener);
    }

    /**
     * parm1/parm2 form the horizontal action and parm3/parm4 the vertical one; -1 in parm1 or
     * parm3 skips that half, so one call can send zero, one or two actions.
     */
    private void sendIOCtrl_PTAction(int parm1, int parm2, int parm3, int parm4){
        if (lockPT) {
            Log.e("lock PT","PT is lock");
            return;
        }

        // The lock is taken even with no camera attached, so the timer below still runs and clears
        // it.
        lockPT = true;

        if (mCamera != null) {
            mCamera.setNeedDropPFrame(true);
            if (parm1 != -1)
                mEX_IOCTRL_PTAction.sendIOCtrl_PTAction(parm1, parm2);
            if (parm3 != -1)
                mEX_IOCTRL_PTAction.sendIOCtrl_PTAction(parm3, parm4);

        }

        // release the PT lock after a short delay
        final P2PDev ptCamera = mCamera;
        // ptCamera snapshots the camera used for this command, so its drop-P-frame flag is cleared
        // in onFinish even if deattachCamera runs in between.
        new CountDownTimer(200, 200) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                Log.e("lock PT","PT is unlock");
                lockPT = false;
                if (ptCamera != null) {
                    ptCamera.setNeedDropPFrame(false);
                }


            }
        }.start();
    }

    /**
     * A new EX_IOCTRL_PTAction is built for each attached camera; long press and pan/tilt commands
     * go through it.
     */
    public void attachCamera(P2PDev camera, int sessionChannel){
        this.mCamera = camera;
        this.mSessionChannel = sessionChannel;
        mEX_IOCTRL_PTAction = new EX_IOCTRL_PTAction(camera);
    }

    /**
     * Only clears state when a camera is attached; zoom state and the matrix are left as they are.
     */
    public void deattachCamera(){
        if (mCamera != null) {
            this.mSessionChannel = -1;
            this.mCamera = null;
            this.mEX_IOCTRL_PTAction = null;
            canvas = null;
            bitmap = null;
        }
    }

    /**
     * Finger movement in screen pixels is divided by cScale to get image pixels, then the center
     * is clamped so the visible window (view size / cScale) stays inside the view. Example: width
     * 1000, cScale 2 gives a half-window of 250, so center x stays within 250..750, and a 200 px
     * move shifts it by 100.
     */
    private void changeCenterPoint(float moveX, float moveY){
        float newCenterX = cCenterPoint.x + moveX / cScale;
        float newCenterY = cCenterPoint.y + moveY / cScale;

        float screenWidthOffset = getWidth() / cScale / 2;
        float screenHeightOffset = getHeight() / cScale / 2;

        if (newCenterX - screenWidthOffset < 0) {
            newCenterX = screenWidthOffset;
        }

        if (newCenterX + screenWidthOffset > getWidth()) {
            newCenterX = getWidth() - screenWidthOffset;
        }

        if (newCenterY - screenHeightOffset < 0) {
            newCenterY = screenHeightOffset;
        }

        if (newCenterY + screenHeightOffset > getHeight()) {
            newCenterY = getHeight() - screenHeightOffset;
        }

        cCenterPoint.set(newCenterX, newCenterY);
    }

    /**
     * At newScale 1 or less nothing is applied; resetView handles the unzoomed matrix. Otherwise
     * the window's top-left is derived from the center and clamped. Example: width 1000, newScale
     * 2, center x 600 gives half-width 250 and beginX 350, so x 350 maps to 0 and x 850 to 1000.
     */
    private void performTransform() {
        if (newScale <= 1) return;
        float x = getWidth() / newScale / 2;
        float y = getHeight() / newScale / 2;
        float beginX = (cCenterPoint.x - x);
        float beginY = (cCenterPoint.y - y);

        if (beginX < 0) {
            beginX = 0;
        } else if (beginX + x * 2 > getWidth()) {
            beginX = getWidth() - x * 2;
        }

        if (beginY < 0) {
            beginY = 0;
        } else if (beginY + y * 2 > getHeight()) {
            beginY = getHeight() - y * 2;
        }
        Log.d(TAG, "Begin Point x = " + beginX + " y=" + beginY);
        mMatrix.setTranslate(-1f * beginX, -1f * beginY);
        mMatrix.postScale(newScale, newScale);
        setTransform(mMatrix);
    }

    /**
     * The new scale is the committed scale times the finger-distance ratio. Results within ±10% of
     * the previous value are dropped: with lastScale 2.0, a computed 2.1 stays 2.0 while 2.3 is
     * kept. The result never goes below MIN_SCALE.
     */
    private void calScale(MotionEvent event, float oldDist) {
        if (event.getPointerCount() < 2) {
            return;
        }
        float newDist = culcDistance(event);
        float lastScale = newScale;

        newScale = cScale * (newDist / oldDist);
        if (newScale / lastScale < 1.1 && newScale / lastScale > .9) {
            newScale = lastScale;
        }
        if (newScale < MIN_SCALE) {
            newScale = MIN_SCALE;
        }
        Log.d(TAG, "newScale =" + newScale);
    }


    /**
     * Restores an identity matrix and clears the center to (0,0), so the next pinch at scale 1
     * starts from its own midpoint.
     */
    public void resetView() {
        Log.d(TAG, "Reset View");
        cScale = 1f;
        newScale = 1f;
        cCenterPoint.set(0f, 0f);
        mMatrix.setScale(1, 1);
        mMatrix.postTranslate(0, 0);
        setTransform(mMatrix);
    }


    /**
     * Reads pointers 0 and 1, so it needs at least two pointers; calScale checks this and
     * ACTION_POINTER_DOWN implies a second finger.
     */
    private float culcDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void culcMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }


    private OnTouchListener TouchListener = new OnTouchListener() {

        // A swipe's step count is its length in bands: the view width is split into 16 bands and
        // the height into 5. MOVE_DISTANCE is the minimum pixel travel on an axis before that axis
        // gets a command.
        final int MAX_HORIZON = 16;
        final int MAX_VERTICAL = 5;
        final int MOVE_DISTANCE = 100;
        float downX, downY, upX, upY;


        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Both detectors see each event before the switch: onScaleBegin can switch to ZOOM,
            // and the GestureDetector drives onLongPress.
            mScaleDetector.onTouchEvent(event);
            mGestureDetector.onTouchEvent(event);
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // DRAG starts only from NONE; a first finger in ZOOM means the user is panning
                    // the zoomed image instead.
                    if (mMode == NONE) {
                        Log.d(TAG, "Drag mode");
                        mMode = DRAG;
                    } else if (ZOOM == mMode) {
                        Log.d(TAG, "Zoom move mode");
                        mMode = ZOOM_MOVE;
                    }
                    Log.d(TAG, "Start X=" + event.getX() + " Y=" + event.getY());
                    mStartPoint.set(event.getX(), event.getY());
                    break;

                case MotionEvent.ACTION_MOVE:
                    float screenWidthPt = getWidth()/IMAGE_DEVIDER;
                    float screenHeightPt = getHeight()/IMAGE_DEVIDER;
                    // Moves in DRAG do nothing here; the camera command is decided only on
                    // release.
                    if (mMode != DRAG) {
                        if (ZOOM == mMode) {
                            calScale(event, mOldDistance);
                            performTransform();
                        } else if (ZOOM_MOVE == mMode) {
                            float moveX = mStartPoint.x - event.getX(), moveY = mStartPoint.y - event.getY();
                            if (Math.abs(moveX) > screenWidthPt || Math.abs(moveY) > screenHeightPt) {
                                changeCenterPoint(moveX,moveY);
                                // Resetting the start point makes the next threshold check measure
                                // from where the image last panned.
                                mStartPoint.set(event.getX(), event.getY());
                                Log.d(TAG, "Zoom Move New Center x=" + cCenterPoint.x + " y= " + cCenterPoint.y);
                                performTransform();
                            }
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    downX = mStartPoint.x;
                    downY = mStartPoint.y;
                    upX = event.getX();
                    upY = event.getY();
                    // The band width uses integer division of the view size. Example: width 1600
                    // gives 100 px bands, and a 350 px swipe gives horizon 3.5, truncated to 3
                    // steps.
                    float horizon = (downX-upX)/(getWidth()/MAX_HORIZON);
                    float verticalRatio = (downY-upY)/(getHeight()/MAX_VERTICAL);
                    int horizontal = (int)Math.abs(horizon);
                    int vertical = (int)Math.abs(verticalRatio);
                    if (mMode == DRAG) {
                        if (!enableGesture) {
                            mMode = NONE;
                    }else if (mCamera == null || mCamera.getParam() == null || (!mCamera.getParam().isSupportPTZ_Advanced() && !mCamera.getParam().isSupportPTZ()) || mCamera.isOvSerial()) {
                        Log.d(TAG,"Wrong device Type");
                        mMode = NONE;
                    } else {

                            Log.d(TAG, "Move camera ");

                            float difX = mStartPoint.x - event.getX(), difY = mStartPoint.y - event.getY();
                            Log.d(TAG, "DiffX=" + difX);
                            Log.d(TAG, "DiffY=" + difY);
                            try {
                                // Direction codes follow the sign of start minus end. Example:
                                // start (500,400), end (800,420) gives difX -300 and code 3, while
                                // difY -20 is under MOVE_DISTANCE, so only the horizontal action
                                // is sent with its step count.
                                int parm1 = -1, parm2 = horizontal, parm3 = -1, parm4 = vertical;
                                //x轴
                                if(Math.abs(difX)>MOVE_DISTANCE){
                                    if(difX < 0){
                                        parm1 = 3;
                                    }else{
                                        parm1 = 4;
                                    }
                                }
                                //y轴
                                if(Math.abs(difY)>MOVE_DISTANCE){
                                    if(difY < 0){
                                        parm3 = 1;
                                    }else{
                                        parm3 = 2;
                                    }
                                }
                                sendIOCtrl_PTAction(parm1,parm2,parm3,parm4);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            mMode = NONE;
                        }
                    } else if (mMode == ZOOM_MOVE) {
                        float moveX = mStartPoint.x - event.getX(), moveY = mStartPoint.y - event.getY();
                        changeCenterPoint(moveX, moveY);
                        Log.d(TAG, "Zoom Move New Center x=" + cCenterPoint.x + " y= " + cCenterPoint.y);
                        performTransform();
                        // Returning to ZOOM lets the next one-finger touch pan the image again.
                        mMode = ZOOM;
                        Log.d(TAG, "Finish zoom move");
                    }
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    Log.d(TAG, "Motion Pointer downP");
                    mMode = ZOOM;
                    mStartPoint.set(event.getX(), event.getY());
                    PointF pointD = new PointF(0f, 0f);
                    culcMidPoint(pointD, event);
                    // At scale 1 the pinch midpoint becomes the center. When zoomed, the center
                    // moves by the midpoint's offset from the view middle, divided by cScale
                    // inside changeCenterPoint.
                    if (cScale == 1f) {
                        cCenterPoint.set(pointD.x, pointD.y);
                    } else {
                        Log.d(TAG, "Old Center x=" + cCenterPoint.x + " y= " + cCenterPoint.y);

                        Log.d(TAG, "MidPoint x=" + pointD.x + " y= " + pointD.y);

                        Log.d(TAG, "Width=" + getWidth() + " Height= " + getHeight());

                        changeCenterPoint(pointD.x - getWidth() / 2, pointD.y - getHeight() / 2);
                    }
                    Log.d(TAG, "New Center x=" + cCenterPoint.x + " y= " + cCenterPoint.y);

                    // This distance is the baseline that calScale compares against for the rest of
                    // the pinch.
                    mOldDistance = culcDistance(event);
                    performTransform();
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    Log.d(TAG, "Mointion Pointer up");
                    // A scale above 1 is committed into cScale; anything else resets to the
                    // unzoomed view, and the following performTransform then returns at once
                    // because newScale is 1.
                    if (ZOOM == mMode) {
                        calScale(event, mOldDistance);
                        if (newScale > 1f) {
                            cScale = newScale;
                        } else {
                            mMode = NONE;
                            resetView();
                        }
                        performTransform();
                    }
                    break;
            }
            return true;
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Turns the GestureDetector's long-press detection on or off, which decides whether
     * onLongPress is ever called.
     */
    public void setLongClickToCenterEnable(boolean mEnable) {
        DebugName.Debug(DebugName.LONG_CLICK_TO_CENTER,"setLongClickToCenterEnable","TouchedView","mEnable="+mEnable);
        mGestureDetector.setIsLongpressEnabled(mEnable);
    }


    /**
     * Only used to enter ZOOM; the factor itself comes from calScale, not from the detector.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mMode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return true;
        }
    }

    /**
     * The remaining gesture callbacks return false or do nothing; only onLongPress acts.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        DebugName.Debug(DebugName.LONG_CLICK_TO_CENTER,"onLongPress","TouchedView","LongClickToCenter");
        // mEX_IOCTRL_PTAction only exists after attachCamera, so a long press before that is
        // ignored.
        if (mEX_IOCTRL_PTAction == null) {
            return;
        }
        // The press point and view size let the camera side work out where to center.
        mEX_IOCTRL_PTAction.LongClickToCenter(e.getX(),e.getY(),getWidth(),getHeight());
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Hands the texture's surface to the attached camera for rendering.</P>
     * Implements {@link TextureView.SurfaceTextureListener}
     */
    public static class TouchedSurfaceTextureListener implements SurfaceTextureListener {
        public String TAG = TouchedSurfaceTextureListener.class.getSimpleName();
        public boolean DEBUG = false;
        /**
         * mCamera is read from the view at each callback, so the surface goes to whichever camera
         * is attached at that moment.
         */
        private TouchedTextureView mView;

        public TouchedSurfaceTextureListener(TouchedTextureView view) {
            if (DEBUG) Log.d(TAG, "TouchedSurfaceTextureListener(): " + view);
            this.mView = view;
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            if (DEBUG) Log.d(TAG, "onSurfaceTextureAvailable(): " + width + "x" + height + " @ " + surface);
            // Without an attached camera the surface is not handed over, and nothing in this class
            // hands it over later.
            if (null == mView.mCamera) {
                Log.w(TAG, "Lost P2PDev target!");
                return;
            }

            // Each availability event wraps the SurfaceTexture in a new Surface for the camera to
            // render into.
            mView.mCamera.setSurface(new Surface(surface));
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            if (DEBUG) Log.d(TAG, "onSurfaceTextureSizeChanged(): " + width + "x" + height + " @ " + surface);
            if (null == mView.mCamera) {
                Log.w(TAG, "Lost P2PDev target!");
                return;
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            if (DEBUG) Log.d(TAG, "onSurfaceTextureDestroyed(): " + surface);
            // Returning false tells the TextureView not to release the SurfaceTexture itself,
            // leaving its release to other code.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            if (DEBUG) Log.d(TAG, "onSurfaceTextureUpdated(): " + surface);
        }

    }
}
