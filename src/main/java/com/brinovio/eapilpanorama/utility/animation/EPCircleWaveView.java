/*
 * Draws filled circles that expand and fade, centred horizontally, and redraws them every 40 ms
 * through a self-posting Runnable while running. start records the start time and begins that
 * loop, and stop ends it and redraws so the circles vanish. onDraw derives each ring's age from
 * the elapsed time, so no per-ring state is kept, and the setters take effect on the next frame.
 */
package com.brinovio.eapilpanorama.utility.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * 向外扩散的圆形波纹: 每圈在 10 个 waveInterval 毫秒内从中心长到 maxRadius (dp) 并淡出, 同时有 3 圈
 */
public class EPCircleWaveView extends View {

    private static final long FRAME_MS = 40;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float maxRadius = 100;
    private int waveInterval = 100;
    private boolean centerAlign = true;
    private boolean running;
    private long startTime;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (running) {
                invalidate();
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public EPCircleWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setWaveColor(int color) {
        paint.setColor(color);
    }

    public void setMaxRadius(float maxRadius) {
        this.maxRadius = maxRadius;
    }

    public void setWaveInterval(int waveInterval) {
        this.waveInterval = waveInterval;
    }

    public void setCenterAlign(boolean centerAlign) {
        this.centerAlign = centerAlign;
    }

    public void start() {
        // Guards against posting a second redraw loop alongside the first.
        if (!running) {
            running = true;
            startTime = SystemClock.uptimeMillis();
            post(frame);
        }
    }

    public void stop() {
        running = false;
        removeCallbacks(frame);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!running) {
            return;
        }
        // 一圈从出现到消失用 10 个间隔, 同时有 3 圈
        long life = Math.max(1, waveInterval) * 10L;
        long spacing = life / 3;
        long elapsed = SystemClock.uptimeMillis() - startTime;
        float radiusPx = maxRadius * getResources().getDisplayMetrics().density;
        float cx = getWidth() / 2f;
        // Without centring, the centre sits one full radius below the top, so the largest ring
        // touches the top edge.
        float cy = centerAlign ? getHeight() / 2f : radiusPx;
        int alpha = paint.getAlpha();
        // Ages step by spacing from elapsed % spacing. With interval 100 (life 1000, spacing 333)
        // and 700 ms elapsed, rings aged 34, 367 and 700 are drawn. age <= elapsed stops rings
        // from appearing before they would have been born.
        for (long age = elapsed % spacing; age < life && age <= elapsed; age += spacing) {
            float part = age / (float) life;
            // Radius grows and alpha falls linearly with age, scaled from the paint's own alpha,
            // which is restored after the loop.
            paint.setAlpha((int) (alpha * (1 - part)));
            canvas.drawCircle(cx, cy, radiusPx * part, paint);
        }
        paint.setAlpha(alpha);
    }
}
