/*
 * Keeps a clear icon in the right compound-drawable slot only while the field has focus and text.
 * Focus and text listeners refresh that slot, and onTouchEvent reads it to decide whether to
 * clear.
 */
package com.brinovio.eapilpanorama.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 带清除按钮的输入框: 有内容且获得焦点时右侧显示清除图标, 点击图标清空内容
 */
public class EPClearEditText extends EditText {

    private Drawable clearDrawable;

    public EPClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The icon is sized to the text size; for example, 42 px text gives a 42×42 icon.
        clearDrawable = getContext().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        int size = (int) getTextSize();
        clearDrawable.setBounds(0, 0, size, size);
        // Setting another focus listener later replaces this one and stops the icon from updating
        // on focus changes.
        setOnFocusChangeListener((v, hasFocus) -> updateClearIcon());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearIcon();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        updateClearIcon();
    }

    private void updateClearIcon() {
        Drawable[] drawables = getCompoundDrawables();
        // The left, top and bottom drawables are passed back unchanged, so only the right slot
        // changes.
        setCompoundDrawables(drawables[0], drawables[1], hasFocus() && length() > 0 ? clearDrawable : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A tap counts only while the icon is shown, and the right padding area includes the icon.
        // super still receives the event either way.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() > getWidth() - getTotalPaddingRight()) {
            setText("");
        }
        return super.onTouchEvent(event);
    }
}
