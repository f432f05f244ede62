/*
 * GridView measured to its full content height instead of scrolling.
 */
package com.brinovio.eapilpanorama.extendview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 不滚动的 GridView: 在列表的一行里显示全部格子
 */
public class EPExpandGridView extends GridView {

    public EPExpandGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A huge AT_MOST bound lets every row be measured; the right shift by 2 keeps the size
        // clear of the MeasureSpec mode bits.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
