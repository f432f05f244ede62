/*
 * Builds a bottom-anchored dialog each time it is called, with one centred text row per list entry
 * and the current entry tinted. Tapping a row closes the dialog and then reports that row's index,
 * while cancel only closes it.
 */
package com.brinovio.eapilpanorama.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.dao.EPTypeBean;

import java.util.ArrayList;

/**
 * 底部选择器: 列出各项 (当前项高亮), 点一项即选中并关闭
 */
public class Util {

    /**
     * postion is the zero-based index into the list passed to alertBottomWheelOption.
     */
    public interface OnWheelViewClick {
        void onClick(View view, int postion);
    }

    public static void alertBottomWheelOption(Context context, ArrayList<EPTypeBean> list, final OnWheelViewClick click) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.ep_dialog_bottom_wheel);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout items = (LinearLayout) dialog.findViewById(R.id.ep_ll_wheel_items);
        // Example: at a density of 2.0, the 12 dp padding becomes 24 px above and below each row.
        float dp = context.getResources().getDisplayMetrics().density;
        for (int i = 0; i < list.size(); i++) {
            // A final copy of i for the anonymous listener, so each row keeps its own index.
            final int position = i;
            TextView item = new TextView(context);
            item.setText(list.get(i).getName());
            item.setGravity(Gravity.CENTER);
            item.setTextSize(17);
            item.setPadding(0, (int) (12 * dp), 0, (int) (12 * dp));
            item.setTextColor(context.getResources().getColor(list.get(i).isNowChecked() ? R.color.ep_theme_color : R.color.ep_text_color));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The dialog is dismissed before the callback runs, so the caller acts on the
                    // index with the dialog already closing.
                    click.onClick(v, position);
                }
            });
            items.addView(item);
        }
        dialog.findViewById(R.id.ep_tx_wheel_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // An empty list still shows the dialog, with only the cancel item.
        dialog.show();
    }
}
