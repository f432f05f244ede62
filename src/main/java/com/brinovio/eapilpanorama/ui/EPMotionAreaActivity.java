package com.brinovio.eapilpanorama.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinovio.eapilpanorama.R;

import org.brinovio.master.BrinovioActivity;
import org.brinovio.master.annotation.view.ViewInject;

/**
 * 移动侦测区域: 画面分为 4x4 格, 点格子选中或取消; 区域为 16 个 '1'/'0' (空串为整个画面), 保存后以 "newArea" 返回
 */
public class EPMotionAreaActivity extends BrinovioActivity {

    private static final int SIZE = 4;

    @ViewInject(id = R.id.ep_lr_nav_local_back, click = "onClick")
    private RelativeLayout lr_back;
    @ViewInject(id = R.id.ep_local_nav_title)
    private TextView tx_title;
    @ViewInject(id = R.id.ep_ll_motion_area)
    private LinearLayout ll_area;
    @ViewInject(id = R.id.ep_btn_motion_save, click = "onClick")
    private Button btn_save;

    private final char[] cells = new char[SIZE * SIZE];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ep_activity_motion_area);
        tx_title.setText(R.string.ep_tx_alarm_area);
        String area = getIntent().getStringExtra("area");
        float dp = getResources().getDisplayMetrics().density;
        for (int r = 0; r < SIZE; r++) {
            LinearLayout row = new LinearLayout(this);
            for (int c = 0; c < SIZE; c++) {
                final int i = r * SIZE + c;
                cells[i] = area != null && area.length() == cells.length ? area.charAt(i) : '1';
                final TextView cell = new TextView(this);
                cell.setText(String.valueOf(i + 1));
                cell.setGravity(Gravity.CENTER);
                cell.setTextColor(getResources().getColor(R.color.white));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, (int) (56 * dp), 1);
                lp.setMargins(1, 1, 1, 1);
                row.addView(cell, lp);
                showCell(cell, i);
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cells[i] = cells[i] == '1' ? '0' : '1';
                        showCell(cell, i);
                    }
                });
            }
            ll_area.addView(row);
        }
    }

    private void showCell(TextView cell, int i) {
        cell.setBackgroundColor(getResources().getColor(cells[i] == '1' ? R.color.ep_theme_color : R.color.ep_small_text_color));
    }

    public void onClick(View view) {
        if (view.getId() == R.id.ep_btn_motion_save) {
            Intent intent = new Intent();
            intent.putExtra("newArea", new String(cells));
            setResult(RESULT_OK, intent);
        }
        finish();
    }
}
