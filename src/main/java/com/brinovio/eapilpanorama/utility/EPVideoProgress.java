/*
 * Every constructor stores the context and runs initView. initView inflates the layout into this
 * FrameLayout, keeps its ep_hs_scale child and gives it the range 0 to EP_HIS_LONG. After that,
 * the public methods pass history lists, positions, scroll switching and the caption view straight
 * to that child.
 */
package com.brinovio.eapilpanorama.utility;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.dao.LangTaoHisDao;

import java.util.Calendar;
import java.util.List;

/**
 * This view inflates ep_seekbar_video and forwards its calls to the EPScaleView inside it.
 */
public class EPVideoProgress extends FrameLayout {

    private View view;
    private Context context;
    /**
     * Set by initView in every constructor; the forwarding methods rely on it being present.
     */
    private EPScaleView horizontalScaleScrollView;

    public void onConfigurationChanged() {
        horizontalScaleScrollView.onConfigurationChanged();
    }

    public EPVideoProgress(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public EPVideoProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public void drawText(Calendar beginTime) {
    }

    public boolean hasVideo(int minute) {
        return horizontalScaleScrollView.hasVideo(minute);
    }

    public EPVideoProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    public void setShowTxView(TextView txView) {
        // This method and resetHisVideoBar are the only ones that check for a missing child before
        // forwarding.
        if (horizontalScaleScrollView != null) {
            horizontalScaleScrollView.setShowTxt(txView);
        }

    }

    @TargetApi(21)
    public EPVideoProgress(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        initView();
    }

    /**
     * The recording list comes first and the motion list second, with the time moved to the end as
     * setHisDaos expects.
     */
    public void initEPHorizontalScrollView(Calendar time, List<LangTaoHisDao> list, List<LangTaoHisDao> motionList) {
        horizontalScaleScrollView.setHisDaos(list, motionList, time);
    }

    public void resetHisVideoBar() {
        if (horizontalScaleScrollView != null) {
            horizontalScaleScrollView.resetViewState();
        }
    }

    public void enableScroll(boolean enable) {
        horizontalScaleScrollView.enableScroll(enable);
    }

    public void notifyLocation(int location) {
        horizontalScaleScrollView.notifyLocation(location);

    }

    public void setMaxScale(int maxScale) {
        // The range starts at 0 and the int maximum is passed as a float, so 1440 becomes 1440.0f.
        horizontalScaleScrollView.setMinAndMaxScale(0, maxScale * 1.0f);
    }

    private void initView() {
        // Passing this as the root attaches the layout to this FrameLayout and returns this view,
        // so the lookup below searches the new children.
        view = LayoutInflater.from(context).inflate(R.layout.ep_seekbar_video, this);
        horizontalScaleScrollView = (EPScaleView) view.findViewById(R.id.ep_hs_scale);
        // the ruler spans the searched history, a tick a minute, its end is now
        setMaxScale(EPConstantValue.EP_HIS_LONG);
    }

    public void dispose(){
        horizontalScaleScrollView.dispose();
    }
}
