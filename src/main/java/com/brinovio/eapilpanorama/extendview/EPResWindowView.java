/*
 * Wraps a full-width, non-focusable PopupWindow that lists the resolution items. Each click closes
 * the popup first, then reports either a resolution or onResCancelClick to the hosting context. No
 * dismiss listener is set, so closing the popup by an outside touch or a dismiss call sends no
 * callback.
 */
package com.brinovio.eapilpanorama.extendview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.brinovio.eapilpanorama.R;

/**
 * 清晰度选择浮层: 标清, 高清, 超清 (分享的摄像机与 EPNC2 没有超清); 选择后关闭.
 * 与 EPModeWindowView 一样包装而不继承 PopupWindow
 */
public class EPResWindowView implements View.OnClickListener {

    /**
     * RES_HIGEST is kept as spelled; it is the value reported for the highest-resolution item.
     */
    public enum RES_ENUM {
        RES_HIGH, RES_LOW, RES_HIGEST
    }

    public interface OnModeWindowClickInterface {
        void onResClick(RES_ENUM resolution);

        void onResCancelClick();
    }

    private final OnModeWindowClickInterface listener;
    private final PopupWindow popupWindow;

    /**
     * @param restricted 不提供超清
     */
    public EPResWindowView(Context context, boolean restricted) {
        View view = LayoutInflater.from(context).inflate(R.layout.ep_popup_res, null);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Throws ClassCastException at construction if the context does not implement this
        // interface.
        listener = (OnModeWindowClickInterface) context;
        view.findViewById(R.id.ep_tx_res_low).setOnClickListener(this);
        view.findViewById(R.id.ep_tx_res_high).setOnClickListener(this);
        view.findViewById(R.id.ep_tx_res_highest).setOnClickListener(this);
        // A GONE view cannot be clicked, so a restricted popup never reports RES_HIGEST.
        view.findViewById(R.id.ep_tx_res_highest).setVisibility(restricted ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.ep_tx_res_cancel).setOnClickListener(this);
        popupWindow.setOutsideTouchable(true);
        // With a transparent background and outside touch enabled, a tap outside the popup closes
        // it without calling the listener.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        popupWindow.showAtLocation(parent, gravity, x, y);
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    @Override
    public void onClick(View v) {
        // Dismiss runs before the callback, so a listener that reopens the popup finds it already
        // closed.
        dismiss();
        switch (v.getId()) {
            case R.id.ep_tx_res_low:
                listener.onResClick(RES_ENUM.RES_LOW);
                break;
            case R.id.ep_tx_res_high:
                listener.onResClick(RES_ENUM.RES_HIGH);
                break;
            case R.id.ep_tx_res_highest:
                listener.onResClick(RES_ENUM.RES_HIGEST);
                break;
            default:
                listener.onResCancelClick();
                break;
        }
    }
}
