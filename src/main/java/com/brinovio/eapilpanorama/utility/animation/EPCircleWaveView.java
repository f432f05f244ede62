package com.brinovio.eapilpanorama.utility.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 向外扩散的圆形波纹: 每隔 waveInterval 毫秒发出一圈, 半径增长到 maxRadius (dp) 时消失
 */
public class EPCircleWaveView extends View {

    private static final long FRAME_MS = 40;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Long> waves = new ArrayList<>();
    private float maxRadius = 100;
    private int waveInterval = 100;
    private boolean centerAlign = true;
    private boolean running;
    private long lastWave;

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
        if (!running) {
            running = true;
            post(frame);
        }
    }

    public void stop() {
        running = false;
        removeCallbacks(frame);
        waves.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = getDrawingTime();
        // 一圈从出现到消失用 10 个间隔
        long life = Math.max(1, waveInterval) * 10L;
        if (running && now - lastWave >= life / 3) {
            waves.add(now);
            lastWave = now;
        }
        float radiusPx = maxRadius * getResources().getDisplayMetrics().density;
        float cx = getWidth() / 2f;
        float cy = centerAlign ? getHeight() / 2f : radiusPx;
        int alpha = paint.getAlpha();
        for (int i = waves.size() - 1; i >= 0; i--) {
            float part = (now - waves.get(i)) / (float) life;
            if (part >= 1) {
                waves.remove(i);
                continue;
            }
            paint.setAlpha((int) (alpha * (1 - part)));
            canvas.drawCircle(cx, cy, radiusPx * part, paint);
        }
        paint.setAlpha(alpha);
    }
}
