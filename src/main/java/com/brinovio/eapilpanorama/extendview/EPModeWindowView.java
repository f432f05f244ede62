/*
 * Wraps a focusable, full-width PopupWindow whose five text items all send their clicks to one
 * handler. The four mode items report a mode to the hosting context, and every click then closes
 * the popup. Closing by any route ends in onCancelClick, whether through an item, an outside touch
 * or a dismiss call. A mode choice therefore delivers onModeClick first and onCancelClick after
 * it.
 */
package com.brinovio.eapilpanorama.extendview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.brinovio.eapilpanorama.R;

/**
 * 显示模式选择弹窗 (PopupWindow): 普通, 宽屏, 小行星, VR. 监听者是创建它的 Activity;
 * 选择后或取消时关闭, 关闭时回调 onCancelClick 以恢复被隐藏的控制栏.
 * 包装而不继承 PopupWindow: 调用处传入 findViewById 的结果, 继承时与隐藏的 showAtLocation(IBinder, ...) 有歧义
 */
public class EPModeWindowView implements View.OnClickListener, PopupWindow.OnDismissListener {

    public enum MODE_ENUM {
        NORMAL_MODE, WIDE_MODE, PLANET_MODE, VR_MODE
    }

    public interface OnModeWindowClickInterface {
        void onModeClick(MODE_ENUM mode);

        void onCancelClick();
    }

    private final OnModeWindowClickInterface listener;
    private final PopupWindow popupWindow;

    public EPModeWindowView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.ep_popup_mode, null);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // The cast throws ClassCastException at construction if the context does not implement the
        // listener interface.
        listener = (OnModeWindowClickInterface) context;
        for (int id : new int[]{R.id.ep_tx_mode_normal, R.id.ep_tx_mode_wide, R.id.ep_tx_mode_planet,
                R.id.ep_tx_mode_vr, R.id.ep_tx_mode_cancel}) {
            view.findViewById(id).setOnClickListener(this);
        }
        popupWindow.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.white, null)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(this);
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
        switch (v.getId()) {
            case R.id.ep_tx_mode_normal:
                listener.onModeClick(MODE_ENUM.NORMAL_MODE);
                break;
            case R.id.ep_tx_mode_wide:
                listener.onModeClick(MODE_ENUM.WIDE_MODE);
                break;
            case R.id.ep_tx_mode_planet:
                listener.onModeClick(MODE_ENUM.PLANET_MODE);
                break;
            case R.id.ep_tx_mode_vr:
                listener.onModeClick(MODE_ENUM.VR_MODE);
                break;
            default:
                break;
        }
        // The cancel item reaches this line through default, so cancel only dismisses and leaves
        // its callback to onDismiss.
        dismiss();
    }

    @Override
    public void onDismiss() {
        // Fires after every dismissal, including one that follows a mode choice, so the listener
        // cannot take this call to mean the user cancelled.
        listener.onCancelClick();
    }
}
