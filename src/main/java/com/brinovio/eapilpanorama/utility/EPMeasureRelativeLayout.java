/*
 * Measures as a square by replacing the height spec with an exact height equal to the width spec's
 * size.
 */
package com.brinovio.eapilpanorama.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 正方形的 RelativeLayout (高度等于宽度), 盖在同样是正方形的缩略图上
 */
public class EPMeasureRelativeLayout extends RelativeLayout {

    public EPMeasureRelativeLayout(Context context) {
        super(context);
    }

    public EPMeasureRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the size from the width spec, not the measured width, so a width spec of AT_MOST
        // 720 forces a height of exactly 720.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY));
    }
}
