/*
 * Draws a rounded on/off switch whose state is the View's activated flag. A click flips the flag
 * and reports the new state with the view id to the listener, while setToggleOn and setToggleOff
 * change it silently. Turning clickable off ignores clicks and fades the drawing.
 */
package org.brinovio.master.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.IdRes;
import android.util.AttributeSet;
import android.view.View;

/**
 * 开关按钮: 点击切换并通知监听; setToggleOn/setToggleOff 只改变显示, 不通知监听.
 * 开关状态即 View 的 activated 状态
 */
public class EPToggleButton extends View {

    private static final int COLOR_ON = 0xFF1E88E5, COLOR_OFF = 0xFFBDBDBD;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnToggleChanged onToggleChanged;

    public interface OnToggleChanged {
        void onToggle(boolean on, @IdRes int id);
    }

    public EPToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOnToggleChanged(OnToggleChanged onToggleChanged) {
        this.onToggleChanged = onToggleChanged;
    }

    public void setToggleOn() {
        setActivated(true);
    }

    public void setToggleOff() {
        setActivated(false);
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        // Redraws because onDraw derives its alpha from the clickable state.
        invalidate();
    }

    @Override
    public boolean performClick() {
        if (!isClickable()) {
            return false;
        }
        super.performClick();
        setActivated(!isActivated());
        if (onToggleChanged != null) {
            onToggleChanged.onToggle(isActivated(), getId());
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float dp = getResources().getDisplayMetrics().density;
        // Wrap-content gives 50 by 28 dp, e.g. 100 by 56 pixels at density 2; resolveSize honours
        // exact and at-most limits.
        setMeasuredDimension(resolveSize((int) (50 * dp), widthMeasureSpec), resolveSize((int) (28 * dp), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), r = h / 2;
        paint.setColor(isActivated() ? COLOR_ON : COLOR_OFF);
        // Must come after setColor, which resets alpha to the color's own; 110 of 255 fades a
        // switch that is not clickable.
        paint.setAlpha(isClickable() ? 255 : 110);
        canvas.drawRoundRect(0, 0, w, h, r, r, paint);
        paint.setColor(Color.WHITE);
        // The knob sits at the right end when on and at the left when off, with a radius 3 pixels
        // under half the height.
        canvas.drawCircle(isActivated() ? w - r : r, r, r - 3, paint);
    }
}
