// Stand-in for com.flyco.tablayout.SegmentTabLayout of the FlycoTabLayout widget library, which no registry here
// serves: a small working replacement, a row of segments (one text per tab) of which one is selected; a tap
// selects a segment and tells the OnTabSelectListener.
package com.flyco.tablayout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.tablayout.listener.OnTabSelectListener;

public class SegmentTabLayout extends LinearLayout {

    /**
     * One fixed colour serves the frame, the selected segment and the text; this stub reads none
     * of the library's tl_ style attributes.
     */
    private static final int COLOR = 0xFF1E88E5;
    private OnTabSelectListener listener;
    private int current;

    public SegmentTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        GradientDrawable frame = new GradientDrawable();
        frame.setStroke(2, COLOR);
        frame.setCornerRadius(8);
        setBackground(frame);
    }

    /**
     * An empty array leaves no tabs and a null one throws NullPointerException, unlike the
     * library, which throws IllegalStateException for both.
     */
    public void setTabData(String[] titles) {
        removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(8, 0, 8, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (position == current) {
                        if (listener != null) {
                            listener.onTabReselect(position);
                        }
                        return;
                    }
                    current = position;
                    paint();
                    if (listener != null) {
                        listener.onTabSelect(position);
                    }
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        current = 0;
        paint();
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
    }

    private void paint() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            tab.setBackgroundColor(i == current ? COLOR : Color.TRANSPARENT);
            tab.setTextColor(i == current ? Color.WHITE : COLOR);
        }
    }
}
