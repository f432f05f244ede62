/*
 * Updates a countdown label on each tick, then hides it and shows the send button again when the
 * CountDownTimer finishes.
 */
package com.brinovio.eapilpanorama.utility;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * 验证码重发倒计时: timeView 显示剩余秒数 (text 为带 %d 的格式), 结束后重新显示发送按钮
 */
public class SendCountDownTimer extends CountDownTimer {

    private final TextView timeView;
    private final Button sendButton;
    private final String text;

    public SendCountDownTimer(long millisInFuture, long countDownInterval, TextView timeView, Button sendButton, String text) {
        super(millisInFuture, countDownInterval);
        this.timeView = timeView;
        this.sendButton = sendButton;
        this.text = text;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Rounds up to whole seconds, so the label never reads 0 while ticking: 59500 ms shows 60
        // and 1 ms shows 1. text must hold a single %d for the long value.
        timeView.setText(String.format(text, (millisUntilFinished + 999) / 1000));
    }

    @Override
    public void onFinish() {
        timeView.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
    }
}
