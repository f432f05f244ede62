/*
 * Builds a centred Toast around a white-text TextView with the given background drawable. The
 * resource-id overload resolves the string and delegates to the String version.
 */
package com.brinovio.eapilpanorama.utility;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 带背景的提示
 */
public class ShowToast {

    public static void makeTextAnim(Context context, int textRes, int duration, int animStyle, int background) {
        makeTextAnim(context, context.getString(textRes), duration, animStyle, background);
    }

    /**
     * @param duration Toast.LENGTH_SHORT / LENGTH_LONG, 或毫秒数 (超过 2000 为长提示)
     * @param animStyle 窗口动画样式 (Toast 使用系统动画)
     */
    public static void makeTextAnim(Context context, String text, int duration, int animStyle, int background) {
        TextView view = new TextView(context.getApplicationContext());
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundResource(background);
        // Padding is 12 dp horizontal and 6 dp vertical, so at density 2.0 that is 24 px and 12
        // px.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding / 2, padding, padding / 2);
        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        // Toast accepts only its two constants, so LENGTH_LONG or any value above 2000 ms gives
        // the long toast. Everything else, 1500 included, gives the short one.
        toast.setDuration(duration == Toast.LENGTH_LONG || duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
    }
}
