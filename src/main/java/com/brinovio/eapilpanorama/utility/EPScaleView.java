/*
 * Draws a horizontal minute ruler that starts at beginTime, shades the minutes covered by
 * recordings, and lets the user drag or fling it to pick a time. setHisDaos stores the history
 * lists and a copy of the start time. computeDuration then turns them into keyList, a map from
 * minute offset to span, which onDraw paints behind the ticks. On release, scrollRunnable polls
 * the scroll position every 50 ms, and once it stops the listener built in init broadcasts the
 * chosen minute and snaps there. Scroll X and minute are linked by scrollX = minute * scaleWidth +
 * startX - viewWidth / 2 in both directions; callers must call enableScroll(true) again after each
 * broadcast.
 */
package com.brinovio.eapilpanorama.utility;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;
import android.widget.TextView;

import com.brinovio.eapilpanorama.dao.LangTaoHisDao;
import com.brinovio.eapilpanorama.utility.utils.EPDateUtils;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.brinovio.master.utils.Utils;

public class EPScaleView extends View {
    private TextView showTxView;
    /**
     * Every x position, and the minute found at the center, is computed from this tick spacing.
     */
    private int scaleWidth = 20;  //像素
    private int scaleMinHeight = 30;
    private int scaleMaxHeight = 60;
    private float minScale = 70.0f;
    private float maxScale = 830.0f;
    /**
     * Left margin before tick 0, set in init to three tick widths (60 px by default).
     */
    private int startX;
    private int startY;
    private Paint mPaint;
    private Paint linePaint;
    private List<LangTaoHisDao> normalHisDao;
    private List<LangTaoHisDao> motionHisDao;
    /**
     * Minute offset from beginTime mapped to the span recorded there. It is rebuilt by
     * computeDuration and read by drawArcBg and hasVideo. A ConcurrentHashMap lets drawing iterate
     * while it is being refilled without a ConcurrentModificationException.
     */
    private ConcurrentHashMap<Integer, VideoBetween> keyList = new ConcurrentHashMap<>();
    private RectF rectF = new RectF();
    private int textColor = Color.WHITE;
    private int backgroundColor = Color.parseColor("#99000000");
    private int colorVideo = Color.parseColor("#A047AAD9");
    /**
     * Set after the first draw with history, which jumps the ruler to its right end once.
     */
    private boolean isFirstScroll = false;
    /**
     * Set by onConfigurationChanged. The next onMeasure recenters on centerMinute once the new
     * width is known, then clears this flag.
     */
    private boolean isConfigurationChanged = false;
    private Calendar beginTime = null;
    /**
     * Minute offset under the center line. It starts at EP_HIS_LONG, is updated by computeScroll,
     * and is what the idle request broadcasts.
     */
    private int centerMinute = EPConstantValue.EP_HIS_LONG;
    /**
     * Stays true until the first onMeasure. Before that viewWidth is unknown, so setMinAndMaxScale
     * leaves the scroll bounds to onMeasure.
     */
    private boolean isFirstIn = true;
    /**
     * Scroll X seen at the last poll of scrollRunnable. The far-off start value makes the very
     * first poll count as moving.
     */
    private int currentX = -9999999;
    /**
     * Scroll X recorded at the start of each move, before that move is applied. It is used for the
     * time label and as the resting position of a slow release.
     */
    protected int mLastMoveScrollX = 0;

    private boolean isIntegar = true;
    private boolean isShowUp = true;
    /**
     * While false, touches are ignored. enableScroll sets it, and each idle broadcast clears it.
     */
    private boolean canScroll = false;
    private ScrollType scrollType = ScrollType.IDLE;

    private int viewWidth;
    private int viewHigth;
    /**
     * maxRight and minLeft are the scroll limits that center the last tick and tick 0
     * respectively.
     */
    private int maxRight;
    private int minLeft;

    private Intent intent;
    private LocalBroadcastManager localBroadcastManager;

    public EPScaleView(Context context) {
        this(context, null);
    }

    public EPScaleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EPScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * setHisDaos must have been called first, since both lists are emptied in place; keyList is
     * then rebuilt with no shading left.
     */
    public void resetViewState() {
        normalHisDao.clear();
        motionHisDao.clear();
        computeDuration();
    }

    public void setShowTxt(TextView textView) {
        this.showTxView = textView;
    }

    /**
     * The lists are kept by reference, so later changes to them show only after computeDuration
     * runs again. The start time is copied into a calendar in the current time zone, so the
     * caller's object can change freely.
     */
    public void setHisDaos(List<LangTaoHisDao> normalHisDao, List<LangTaoHisDao> motionHisDao, Calendar beginTime) {
        this.normalHisDao = normalHisDao;
        this.motionHisDao = motionHisDao;
        this.beginTime = Calendar.getInstance();
        this.beginTime.setTimeZone(TimeZone.getTimeZone(Utils.getCurrentTimeZone()));
        this.beginTime.setTimeInMillis(beginTime.getTimeInMillis());
        computeDuration();
    }

    private void init(Context context) {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(colorVideo);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(2);
        mPaint.setTextAlign(Paint.Align.CENTER);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(textColor);
        linePaint.setAntiAlias(true);
        linePaint.setDither(true);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(2);
        linePaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setTextSize(20);
        // Tick 0 sits three tick widths in from the left edge.
        startX = 3 * scaleWidth;
        startY = 0;

        // Short ticks are half the tall ones: 30 px with the default 60.
        scaleMinHeight = scaleMaxHeight / 2;
        mScroller = new Scroller(getContext());
        mScaledMinimumFlingVelocity = ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity();
        mScaledMaximumFlingVelocity = ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity();
        //VelocityTracker.obtain()方法来初始化VelocityTracker
        mVelocityTracker = VelocityTracker.obtain();
        // Bound to the constructing thread's looper; the timer task compares against it to get
        // back onto that thread.
        mHandler = new Handler();
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        // When scrolling goes idle, waits 1.5 s, then asks for playback at the nearest minute with
        // video and snaps the ruler there. A new touch scroll or idle within that wait cancels the
        // request.
        mScrollViewListener = new ScrollViewListener() {
            @Override
            public void onScrollChanged(ScrollType scrollType) {
                // Nothing happens until the view has a width, since every position depends on
                // viewWidth.
                if (scrollType == ScrollType.IDLE && getWidth() > 0) {
                    if (timerTask != null) {
                        timerTask.cancel();
                    }
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            // The Timer's thread hands the request to the UI thread, which owns the
                            // view's scroll and these fields.
                            if (Looper.myLooper() != mHandler.getLooper()) {
                                mHandler.post(this);
                                return;
                            }
                            intent = new Intent();
                            intent.setAction("EP_INTENT_PULL_HISTORY");
                            // Minute 0 is the left end of the ruler; a request from there also
                            // carries a "pull" flag.
                            if (centerMinute == 0) {
                                intent.putExtra("pull", true);
                            }
                            if (hasVideo(centerMinute)) {
                                intent.putExtra("time", centerMinute);
                            } else {
                                intent.putExtra("time", -1);
                            }
                            // The search widens by one minute per side on each pass and checks the
                            // right side before the left, so ties go to the later minute. Trace:
                            // with centerMinute 10 and recordings only on keys 14..19, right goes
                            // 11, 12, 13, 14. hasVideo(14) is true, so "time" is 14 and the ruler
                            // snaps to minute 14. If the right side reaches EP_HIS_LONG first, the
                            // result is -100 and the ruler snaps to the end.
                            int left = centerMinute;
                            int right = centerMinute;
                            while (true) {
                                if (hasVideo(centerMinute)) {
                                    intent.putExtra("time", centerMinute);
                                    break;
                                } else if (centerMinute >= EPConstantValue.EP_HIS_LONG) {
                                    intent.putExtra("time", -100);
                                    break;
                                } else {
                                    if (left > 0) {
                                        left--;
                                    }
                                    if (right < EPConstantValue.EP_HIS_LONG) {
                                        right++;
                                    }
                                    if (right >= EPConstantValue.EP_HIS_LONG) {
                                        intent.putExtra("time", -100);
                                        notifyLocation(right);
                                        break;
                                    } else if (hasVideo(right)) {
                                        intent.putExtra("time", right);
                                        notifyLocation(right);
                                        break;
                                    } else if (hasVideo(left)) {
                                        intent.putExtra("time", left);
                                        notifyLocation(left);
                                        break;
                                    } else if (left <= 0 && right >= EPConstantValue.EP_HIS_LONG) {
                                        intent.putExtra("time", -1);
                                        notifyLocation(EPConstantValue.EP_HIS_LONG);
                                        break;
                                    }
                                }
                            }
                            localBroadcastManager.sendBroadcast(intent);
                            // After each request the ruler stays locked until enableScroll(true)
                            // is called.
                            canScroll = false;
                        }
                    };
                    // One Timer serves all requests until dispose drops it. A scheduling error is
                    // printed and that request is skipped.
                    if (timer == null) {
                        timer = new Timer();
                    }
                    try {
                        timer.schedule(timerTask, 1500);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // A drag cancels the pending request, so only an idle with no further dragging
                // leads to a broadcast.
                if (scrollType == ScrollType.TOUCH_SCROLL) if (timerTask != null) {
                    timerTask.cancel();
                    timerTask = null;
                }
            }
        };
    }

    public void enableScroll(boolean isEnable) {
        this.canScroll = isEnable;
    }

    /**
     * Width comes from an exact spec, otherwise from the previously measured width. Height is
     * always three times scaleMaxHeight, whatever the spec. Example: with the default range,
     * scaleWidth 20 and a 1080 px width, maxRight = 760 * 20 + 60 - 540 = 14720 and minLeft =
     * -480, which center tick 760 and tick 0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        int width, hight;
        if (modeWidth == MeasureSpec.EXACTLY) {
            width = sizeWidth;
        } else {
            width = getMeasuredWidth();
        }
        viewWidth = width;
        if (modeHeight != MeasureSpec.EXACTLY) {
            hight = getMeasuredHeight();
        }
        hight = 3 * scaleMaxHeight;
        viewHigth = hight;
        setMeasuredDimension(width, hight);
        if (isIntegar()) {
            maxRight = (int) ((maxScale - minScale) * scaleWidth + startX - viewWidth / 2);
        } else {
            // In tenth mode each tick is 0.1, so the tick count is ten times the range, rounded
            // half up: 1.0 to 2.5 gives 15.
            int max = new BigDecimal(10).multiply(new BigDecimal(maxScale - minScale)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
            maxRight = max * scaleWidth + startX - viewWidth / 2;
        }
        minLeft = 0 - viewWidth / 2 + startX;
        if (isConfigurationChanged) {
            notifyLocation(centerMinute);
            isConfigurationChanged = false;
        }
        isFirstIn = false;
    }


    /**
     * Draws one tick per unit (a minute in integer mode, a tenth otherwise) from minScale to
     * maxScale. Multiples of 30 get a tall, labelled tick, multiples of 5 get a tick 5 px longer
     * than the short one, and all others get the short one. With isShowUp the ticks hang from the
     * top; otherwise they rise from the bottom.
     */
    private void onDrawScale(Canvas canvas) {
        mPaint.setColor(colorVideo);
        linePaint.setColor(textColor);
        int max;
        if (isIntegar) {
            max = (int) (maxScale - minScale);
        } else {
            max = new BigDecimal(10).multiply(new BigDecimal(maxScale - minScale)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
        }
        for (int i = 0; i <= max; i++) {
            float x = startX + i * scaleWidth;
            float y;
            int valueTemp;
            if (isIntegar) {
                // In tenth mode values are counted in tenths, so a minScale of 7.0 starts at 70.
                valueTemp = (int) (minScale + i);
            } else {
                valueTemp = (int) (minScale * 10) + i;
            }
            if (i == 0 || valueTemp % 30 == 0) {
                y = scaleMaxHeight;
                float value;
                if (isIntegar) {
                    value = minScale + i;
                } else {
                    value = minScale + i / 10.0f;
                }
                // The first tick takes its height from its last digit (0 tall, 5 medium, others
                // short). It is labelled only when that digit is 0 to 5, and always at label
                // height scaleMaxHeight.
                if (i == 0) {
                    int last = valueTemp % 10;
                    if (last == 0) {
                        y = scaleMaxHeight;
                    } else if (last == 5) {
                        y = scaleMinHeight + 5;
                    } else {
                        y = scaleMinHeight;
                    }
                    if (last >= 0 && last < 6) {
                        drawScaleValue(canvas, value, x, scaleMaxHeight);
                    }
                } else {
                    drawScaleValue(canvas, value, x, y);
                }
            } else if (valueTemp % 5 == 0) {
                y = scaleMinHeight + 5;
            } else {
                y = scaleMinHeight;
            }
            if (isShowUp) {
                canvas.drawLine(x, startY, x, y, linePaint);
            } else {
                canvas.drawLine(x, viewHigth, x, viewHigth - y, linePaint);
            }

        }
    }

    //绘制掩码，白色表示运动区，蓝色表示普通录像区
    private void drawArcBg(Canvas canvas) {
        // Each span fills the full height from its key minute to its end minute, using the same x
        // formula as the ticks.
        rectF.top = 0;
        rectF.bottom = viewHigth;
        Iterator<Map.Entry<Integer, VideoBetween>> iterator = keyList.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, VideoBetween> entry = iterator.next();
            if (entry.getValue().isMotion()) {
                mPaint.setColor(Color.parseColor("#A0FFFFFF"));
            } else {
                mPaint.setColor(colorVideo);
            }
            int xScale = startX + entry.getKey() * scaleWidth;
            int xScaleEnd = startX + entry.getValue().getEnd() * scaleWidth;
            rectF.left = xScale;
            rectF.right = xScaleEnd;
            canvas.drawRect(rectF, mPaint);
        }
        // On the first draw with history, the ruler jumps to maxRight so the right end is in view.
        if (!isFirstScroll) {
            scrollTo(maxRight, 0);
            isFirstScroll = true;
        }
    }


    /**
     * In integer mode the value is a minute offset, turned into a clock time from beginTime.
     * Example: beginTime 13:45 and value 30 give 75 minutes past the hour, which carries one hour
     * to give "14:15"; hours wrap at 24. In tenth mode the number is drawn as it is.
     */
    private void drawScaleValue(Canvas canvas, float value, float x, float y) {//画时间
        float txWith = linePaint.measureText("0");
        String drawText;
        if (isIntegar) {
            int hour = (int) value + beginTime.get(Calendar.MINUTE);
            hour = Math.round(hour / 60);
            int minute = (beginTime.get(Calendar.MINUTE) + (int) value) % 60;
            hour = (beginTime.get(Calendar.HOUR_OF_DAY) + hour) % 24;
            drawText = String.format("%02d:%02d", hour, minute);
        } else {
            drawText = value + "";
        }
        float valueY;
        if (isShowUp) {
            // The label sits below the tick tip, with the width of a "0" as the gap; it is
            // mirrored from the bottom when ticks rise upward.
            valueY = scaleMinHeight + y + txWith;
        } else {
            valueY = viewHigth - y - scaleMinHeight;
        }
        canvas.drawText(drawText, x, valueY, linePaint);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        setBackgroundColor(backgroundColor);
        // Shading needs only one list to be set, but the ticks need beginTime because their labels
        // are read from it.
        if (normalHisDao != null || motionHisDao != null) {
            drawArcBg(canvas);
        }
        if (beginTime != null) {
            onDrawScale(canvas);
        }
    }

//===========================================================================================================
//===========================================================================================================
//===========================================================================================================
/*Scroller*/
//===========================================================================================================
//===========================================================================================================
//===========================================================================================================

    protected Scroller mScroller;
    protected int mScrollLastX;
    private OnScrollListener mScrollListener;
    private ScrollViewListener mScrollViewListener;
    private int mScaledMinimumFlingVelocity;
    private int mScaledMaximumFlingVelocity;
    private VelocityTracker mVelocityTracker;


    /**
     * Advances any fling or settle animation and updates centerMinute by inverting the
     * notifyLocation formula. Example: scaleWidth 20, startX 60, width 1080 and scroll X 120 give
     * (120 - 60 + 540) / 20 = minute 30. Only scroller-driven movement updates centerMinute; drags
     * through scrollBy do not.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        //判断Scroller是否执行完毕：
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            //通知重绘
            postInvalidate();
            int left = mScroller.getCurrX() - startX + viewWidth / 2;
            centerMinute = (int) Math.rint((double) left / (double) scaleWidth);
            // Negative results are held at 0.
            if (centerMinute < 0) {
                centerMinute = 0;
            }
        }
    }

    /**
     * 滑动指定距离
     *
     * @param dx dx
     * @param dy dy
     */
    public void smoothScrollBy(int dx, int dy) {
        // Starts from the scroller's final position, not the current one, so calls made during an
        // animation add up.
        mScroller.startScroll(mScroller.getFinalX(), mScroller.getFinalY(), dx, dy);
    }


    private Timer timer;
    private TimerTask timerTask;

    /**
     * Turns a scroll X into the centered minute, using the same rounding as computeScroll. It adds
     * that many minutes to beginTime and shows the formatted result, revealing the text view if it
     * was gone. A formatting error leaves the text empty, and nothing happens before setHisDaos.
     */
    private void castTime(int currentX) {
        if (beginTime != null) {
            int left = currentX - startX + viewWidth / 2;
            int scroll = (int) Math.rint((double) left / (double) scaleWidth);
            long time = beginTime.getTimeInMillis() + scroll * 60 * 1000;
            String days = "";
            try {
                days = EPDateUtils.translateFromatThree(time);
            } catch (Exception e) {

            }
            if (showTxView != null) {
                if (showTxView.getVisibility() == View.GONE) {
                    showTxView.setVisibility(View.VISIBLE);
                }
                showTxView.setText(days.trim());
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While locked, every touch is consumed and ignored.
        if (!canScroll) {
            return true;
        }
        //将所有的事件交给VelocityTracker，用于计算滑动速度
        mVelocityTracker.addMovement(event);
        int x = (int) event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //如果之前的滑动没有结束，则停止动画
                if (mScroller != null) {
                    if (!mScroller.isFinished()) {
                        mScroller.abortAnimation();
                    }
                }
                mScrollLastX = x;
                return true;
            case MotionEvent.ACTION_MOVE:
                mLastMoveScrollX = getScrollX();
                // Finger movement is reversed into scroll: moving right by 10 px gives dataX =
                // -10, which scrolls toward earlier minutes. Drags are not clamped; the limits
                // apply only on release.
                int dataX = mScrollLastX - x;
                scrollBy(dataX, 0);
                mScrollLastX = x;
                invalidate();
                scrollType = ScrollType.TOUCH_SCROLL;
                mScrollViewListener.onScrollChanged(scrollType);
                // Idle polling stops while the finger is still moving.
                mHandler.removeCallbacks(scrollRunnable);
                castTime(mLastMoveScrollX);
                break;
            case MotionEvent.ACTION_UP:
                //调用mVelocityTracker.computeCurrentVelocity(1000)让mVelocityTracker计算一下当前的划动速率，如果速度>临界值，则执行Scroller的缓慢滑动
                mVelocityTracker.computeCurrentVelocity(1000, mScaledMaximumFlingVelocity);
                int vX = (int) mVelocityTracker.getXVelocity();
                mVelocityTracker.clear();
                if (Math.abs(vX) > mScaledMinimumFlingVelocity) {
                    mScroller.fling(getScrollX(), 0, -vX, 0, minLeft, maxRight,
                            0, 0);
                } else {
                    if (mLastMoveScrollX < minLeft) {
                        mLastMoveScrollX = minLeft;
                    } else if (mLastMoveScrollX > maxRight) {
                        mLastMoveScrollX = maxRight;
                    }
                    mScroller.setFinalX(mLastMoveScrollX);
                }
                postInvalidate();
                // Starts polling for the moment the scroll stops.
                mHandler.post(scrollRunnable);
                break;
        }
        return super.onTouchEvent(event);
    }

    public void setScrollListener(OnScrollListener scrollListener) {
        this.mScrollListener = scrollListener;
    }

    public interface OnScrollListener {
        void onScaleScroll(float currentScroll);
    }

    public interface ScrollViewListener {
        void onScrollChanged(ScrollType scrollType);
    }

    /**
     * 用于检测滚动是否停止
     */
    private Handler mHandler;
    /**
     * Compares the scroll X with the value from the previous poll. A change reports FLING and
     * polls again 50 ms later; an unchanged value reports IDLE and stops. The first poll after a
     * release compares against the value left by the last polling, or against the far-off start
     * value.
     */
    private Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (getScrollX() == currentX) {
                scrollType = ScrollType.IDLE;
                if (mScrollViewListener != null) {
                    mScrollViewListener.onScrollChanged(scrollType);
                }
                mHandler.removeCallbacks(this);
            } else {
                scrollType = ScrollType.FLING;
                if (mScrollViewListener != null) {
                    mScrollViewListener.onScrollChanged(scrollType);
                }
                currentX = getScrollX();
                mHandler.postDelayed(this, 50);
            }
        }
    };

    /**
     * Span from its map key minute to end. hasVideo treats both ends as inclusive, so key 5 with
     * end 6 also covers minute 6.
     */
    private class VideoBetween {
        private int end;
        private boolean isMotion;

        public boolean isMotion() {
            return isMotion;
        }

        public void setMotion(boolean motion) {
            isMotion = motion;
        }

        public int getEnd() {
            return end;
        }

        public void setEnd(int end) {
            this.end = end;
        }
    }

    /**
     * Applies on the next draw; there is no invalidate here.
     */
    public void setShowUp(boolean showUp) {
        isShowUp = showUp;
    }

    public boolean isShowUp() {
        return isShowUp;
    }

    /**
     * In tenth mode, onMeasure and setMinAndMaxScale count ticks as ten times the range.
     */
    public void setIntegar(boolean integar) {
        isIntegar = integar;
        invalidate();
    }

    public boolean isIntegar() {
        return isIntegar;
    }

    /**
     * Once the view has been measured, the scroll limits are recomputed from the new range; before
     * that, onMeasure computes them.
     */
    public void setMinAndMaxScale(float min, float max) {
        this.minScale = min;
        this.maxScale = max;
        if (!isFirstIn) {
            if (isIntegar()) {
                maxRight = (int) ((maxScale - minScale) * scaleWidth + startX - viewWidth / 2);
            } else {
                int maxGet = new BigDecimal(10).multiply(new BigDecimal(maxScale - minScale)).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
                maxRight = maxGet * scaleWidth + startX - viewWidth / 2;
            }
            minLeft = 0 - viewWidth / 2 + startX;
        }
        invalidate();
    }

    public int getScaleMaxHeight() {
        return scaleMaxHeight;
    }

    public void setTextSize(float size) {
        mPaint.setTextSize(size);
        invalidate();
    }

    /**
     * Takes effect at the next measure and draw; scaleMinHeight keeps the value derived in init.
     */
    public void setScaleMaxHeight(int scaleMaxHeight) {
        this.scaleMaxHeight = scaleMaxHeight;
    }

    public int getScaleWidth() {
        return scaleWidth;
    }

    /**
     * Scroll limits are recomputed only at the next onMeasure or setMinAndMaxScale call.
     */
    public void setScaleWidth(int scaleWidth) {
        this.scaleWidth = scaleWidth;
        invalidate();
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        invalidate();
    }

    /**
     * Days from 1970-01-01 to the calendar's local date.
     */
    private static int dayNumber(Calendar calendar) {
        // Adding the zone and daylight offsets turns UTC millis into local wall time before
        // dividing, so the result counts local midnights.
        return (int) ((calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET))
                / (24 * 60 * 60 * 1000L));
    }

    /**
     * Rebuilds keyList as one entry per recorded minute, offset from beginTime. Seconds are
     * dropped and days are compared by their local date, so a history across a new year keeps
     * its order.
     */
    private void computeDuration() {
        try {
            keyList.clear();
            if (beginTime == null || normalHisDao == null) {
                return;
            }
            // Each minute offset is built from day, hour and minute differences from beginTime.
            // Example: beginTime 23:50 and a start at 00:05 the next day give 1 * 1440 + (0 - 23)
            // * 60 + (5 - 50) = 15.
            int day = dayNumber(beginTime);
            int hour = beginTime.get(Calendar.HOUR_OF_DAY);
            int min = beginTime.get(Calendar.MINUTE);
            for (int i = 0; i < normalHisDao.size(); i++) {
                int dayOffset = dayNumber(normalHisDao.get(i).getStartTime()) - day;
                int hourOffset = normalHisDao.get(i).getStartTime().get(Calendar.HOUR_OF_DAY) - hour;
                int minuteOffset = normalHisDao.get(i).getStartTime().get(Calendar.MINUTE) - min;
                int begin = dayOffset * 24 * 60 + hourOffset * 60 + minuteOffset;
                dayOffset = dayNumber(normalHisDao.get(i).getEndTime()) - day;
                hourOffset = normalHisDao.get(i).getEndTime().get(Calendar.HOUR_OF_DAY) - hour;
                minuteOffset = normalHisDao.get(i).getEndTime().get(Calendar.MINUTE) - min;
                int end = dayOffset * 24 * 60 + hourOffset * 60 + minuteOffset;
                // Ends past EP_HIS_LONG are clamped, but starts before beginTime are not, so keys
                // can be negative.
                if (end > EPConstantValue.EP_HIS_LONG) {
                    end = EPConstantValue.EP_HIS_LONG;
                }
                VideoBetween between;
                // One entry is added per whole minute in [begin, end), each ending at the next
                // minute; a normal span shorter than a minute adds nothing.
                for (int k = begin; k < end; k++) {
                    between = new VideoBetween();
                    if (k >= EPConstantValue.EP_HIS_LONG) {
                        between.setEnd(EPConstantValue.EP_HIS_LONG);
                    } else {
                        between.setEnd(k + 1);
                    }
                    between.setMotion(false);
                    keyList.put(k, between);
                }
            }

            // Motion spans are written after normal ones, so at a shared minute the motion entry
            // replaces the normal one and takes the motion color.
            for (int i = 0; i < motionHisDao.size(); i++) {
                int dayOffset = dayNumber(motionHisDao.get(i).getStartTime()) - day;
                int hourOffset = motionHisDao.get(i).getStartTime().get(Calendar.HOUR_OF_DAY) - hour;
                int minuteOffset = motionHisDao.get(i).getStartTime().get(Calendar.MINUTE) - min;
                int begin = dayOffset * 24 * 60 + hourOffset * 60 + minuteOffset;
                dayOffset = dayNumber(motionHisDao.get(i).getEndTime()) - day;
                hourOffset = motionHisDao.get(i).getEndTime().get(Calendar.HOUR_OF_DAY) - hour;
                minuteOffset = motionHisDao.get(i).getEndTime().get(Calendar.MINUTE) - min;
                int end = dayOffset * 24 * 60 + hourOffset * 60 + minuteOffset;
                if (end > EPConstantValue.EP_HIS_LONG) {
                    end = EPConstantValue.EP_HIS_LONG;
                }
                VideoBetween between;
                // A motion event that begins and ends within one minute still gets a one-minute
                // entry there.
                if (begin == end) {
                    between = new VideoBetween();
                    if (end >= EPConstantValue.EP_HIS_LONG) {
                        between.setEnd(EPConstantValue.EP_HIS_LONG);
                    } else {
                        between.setEnd(end + 1);
                    }
                    between.setMotion(true);
                    keyList.put(end, between);
                }
                for (int k = begin; k < end; k++) {
                    between = new VideoBetween();
                    if (k >= EPConstantValue.EP_HIS_LONG) {
                        between.setEnd(EPConstantValue.EP_HIS_LONG);
                    } else {
                        between.setEnd(k + 1);
                    }
                    between.setMotion(true);
                    keyList.put(k, between);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached after a full rebuild or a caught exception, but not after the early return
        // above.
        postInvalidate();
    }

    /**
     * Scrolls at once, without animation, so the given minute sits under the center; centerMinute
     * is not updated here.
     */
    public void notifyLocation(final int location) {
        scrollTo(scaleWidth * location + startX - viewWidth / 2, 0);
    }

    /**
     * Only marks the change; the recentering happens in the next onMeasure.
     */
    public void onConfigurationChanged() {
        this.isConfigurationChanged = true;
    }


    /**
     * A linear scan over keyList. Any index at or past EP_HIS_LONG always counts as having video.
     */
    public boolean hasVideo(int index) {
        if (index < EPConstantValue.EP_HIS_LONG) {
            Iterator<Map.Entry<Integer, VideoBetween>> iterator = keyList.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, VideoBetween> entry = iterator.next();
                if (entry.getKey() <= index && entry.getValue().getEnd() >= index) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }


    /**
     * Cancels any pending history request. The Timer is cancelled and dropped, and a new one is
     * created on the next idle.
     */
    public void dispose() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    /**
     * IDLE means the scroll has stopped, TOUCH_SCROLL means a drag is in progress, and FLING means
     * polling still sees movement after release.
     */
    enum ScrollType {
        IDLE, TOUCH_SCROLL, FLING
    }
}
