package com.brinovio.eapilpanorama.extendview;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.brinovio.eapilpanorama.R;

/**
 * 显示模式选择弹窗: 普通, 宽屏, 小行星, VR. 监听者是创建它的 Activity;
 * 选择后或取消时关闭, 关闭时回调 onCancelClick 以恢复被隐藏的控制栏
 */
public class EPModeWindowView extends PopupWindow implements View.OnClickListener, PopupWindow.OnDismissListener {

    public enum MODE_ENUM {
        NORMAL_MODE, WIDE_MODE, PLANET_MODE, VR_MODE
    }

    public interface OnModeWindowClickInterface {
        void onModeClick(MODE_ENUM model);

        void onCancelClick();
    }

    private final OnModeWindowClickInterface listener;

    public EPModeWindowView(Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.ep_popup_mode, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        listener = (OnModeWindowClickInterface) context;
        View view = getContentView();
        for (int id : new int[]{R.id.ep_tx_mode_normal, R.id.ep_tx_mode_wide, R.id.ep_tx_mode_planet,
                R.id.ep_tx_mode_vr, R.id.ep_tx_mode_cancel}) {
            view.findViewById(id).setOnClickListener(this);
        }
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.white, null)));
        setOutsideTouchable(true);
        setOnDismissListener(this);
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
        dismiss();
    }

    @Override
    public void onDismiss() {
        listener.onCancelClick();
    }
}
