/*
 * A plain LinearLayout whose single constructor takes the attributes passed when it is inflated
 * from XML.
 */
package org.brinovio.master.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 列表行布局 (LinearLayout)
 */
public class EPPercentLinearLayout extends LinearLayout {

    public EPPercentLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
