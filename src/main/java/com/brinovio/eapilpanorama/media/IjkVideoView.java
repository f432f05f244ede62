/*
 * Hosts a full-size SurfaceView in a black FrameLayout and passes on its lifecycle. Creation
 * starts the renderer and then hands the holder to the listener, size changes go to the listener,
 * and destruction tells the listener before the renderer is finished. Each touch feeds both a
 * pinch detector and the renderer's down, move and up calls. A gesture counts as a click only if
 * it stayed within touch slop and never had a second finger. When enabled, the rotation-vector
 * sensor turns each reading into orientation angles for the renderer, and detaching from the
 * window unregisters it.
 */
package com.brinovio.eapilpanorama.media;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.brinovio.eapilpanorama.utility.EPTouchClickListener;
import com.brinovio.lib.BrinovioRenderSDK;

/**
 * 全景播放视图: 承载渲染器的 Surface, 把 Surface 的创建/变化/销毁和单击交给 EPTouchClickListener,
 * 拖动, 双指缩放和 VR 模式下的手机姿态交给渲染器
 */
public class IjkVideoView extends FrameLayout implements SurfaceHolder.Callback, SensorEventListener {

    /**
     * 渲染器在进程内只初始化一次 (主线程)
     */
    private static boolean renderInited = false;

    /**
     * Optional; every forwarding path checks it for null, so events that arrive before it is set
     * are dropped.
     */
    private EPTouchClickListener touchClickListener;
    private final ScaleGestureDetector scaleDetector;
    private final SensorManager sensorManager;
    private final int touchSlop;
    /**
     * Guards registering and unregistering, so repeated enable or disable calls do nothing.
     */
    private boolean sensorEnabled = false;
    /**
     * Set once the gesture leaves the slop square or a second finger lands; ACTION_UP reads it to
     * decide whether to click.
     */
    private boolean moved = false;
    private float downX, downY;
    /** Filled anew by each sensor event (all on the main thread). */
    private final float[] rotation = new float[9];
    private final float[] orientation = new float[3];

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!renderInited) {
            BrinovioRenderSDK.getInstace().initRender();
            renderInited = true;
        }
        setBackgroundColor(Color.BLACK);
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Example: a scale factor of 1.1 gives (1.1 - 1) × 1200 = 120, one notch; 0.95 gives -60,
        // half a notch the other way.
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // 渲染器按滚轮刻度缩放: 120 为一格
                BrinovioRenderSDK.getInstace().renderButtonScale((short) ((detector.getScaleFactor() - 1) * 1200));
                return true;
            }
        });
    }

    public void setTouchClickListener(EPTouchClickListener listener) {
        touchClickListener = listener;
    }

    /**
     * VR 模式: 手机姿态转动画面
     */
    public void setSensorEnable() {
        // On a device with no sensor service or no rotation-vector sensor, VR tilt simply stays
        // off and no error is raised.
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null && !sensorEnabled) {
            // Stores registerListener's result, so a failed registration leaves the flag false and
            // a later call can try again.
            sensorEnabled = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void disableSensor() {
        if (sensorEnabled) {
            sensorManager.unregisterListener(this);
            sensorEnabled = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops sensor callbacks from driving the renderer once the view has left the window.
        disableSensor();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress below reflects the current pinch.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                moved = false;
                BrinovioRenderSDK.getInstace().renderButtonDown((int) downX, (int) downY);
                break;
            case MotionEvent.ACTION_MOVE:
                // Only one-finger drags outside a pinch move the view; during a pinch the renderer
                // gets no move calls.
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    // Example: with a slop of 16 px, a drift of 10 px in x and 16 in y still
                    // counts as a click, while 17 px in either axis makes it a drag.
                    if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                        moved = true;
                    }
                    BrinovioRenderSDK.getInstace().renderButtonMove((int) event.getX(), (int) event.getY());
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger ends the renderer's drag and rules out a click for the rest of
                // the gesture.
                moved = true;
                BrinovioRenderSDK.getInstace().renderButtonUp();
                break;
            case MotionEvent.ACTION_UP:
                BrinovioRenderSDK.getInstace().renderButtonUp();
                if (!moved) {
                    performClick();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                BrinovioRenderSDK.getInstace().renderButtonUp();
                break;
            default:
                break;
        }
        // Consumes every event, so the view keeps receiving the rest of the gesture after
        // ACTION_DOWN.
        return true;
    }

    /**
     * 单击画面 (没有拖动或缩放)
     */
    @Override
    public boolean performClick() {
        // Runs the standard View click handling, such as the OnClickListener and the accessibility
        // event, before notifying the listener.
        super.performClick();
        if (touchClickListener != null) {
            touchClickListener.ScreenTouch(true);
        }
        return true;
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        BrinovioRenderSDK.getInstace().startRender();
        if (touchClickListener != null) {
            touchClickListener.onSurfaceCreated(new IRenderView.ISurfaceHolder() {
                @Override
                public SurfaceHolder getSurfaceHolder() {
                    return holder;
                }
            });
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (touchClickListener != null) {
            touchClickListener.onSurfaceChanged(width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (touchClickListener != null) {
            touchClickListener.onSurfaceDestory();
        }
        BrinovioRenderSDK.getInstace().finishRender();
    }

    /**
     * 姿态 (弧度): 俯仰, 方位, 横滚
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        SensorManager.getOrientation(rotation, orientation);
        // getOrientation fills azimuth, pitch and roll at indices 0, 1 and 2; the renderer takes
        // pitch first, then azimuth, then roll.
        BrinovioRenderSDK.getInstace().renderRotateVR(orientation[1], orientation[0], orientation[2]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
