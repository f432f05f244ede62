/*
 * Shows the stored account name and bound email, and opens either the bind-email or the
 * change-email screen depending on whether an email is bound. The email first comes from the first
 * UserInfoDao row in the local database, then from the "email" extra returned by whichever screen
 * was opened. showEmail keeps the email field and the displayed text in step, so the next tap
 * picks the right screen.
 */
package com.brinovio.eapilpanorama.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.dao.UserInfoDao;
import com.brinovio.eapilpanorama.utility.EPUtilsClass;

import org.brinovio.master.BrinovioActivity;
import org.brinovio.master.annotation.view.ViewInject;
import org.brinovio.master.ui.EPPercentLinearLayout;

/**
 * 个人信息: 账号与绑定邮箱; 点击邮箱绑定或更换邮箱
 */
public class EPUserInfoSetActivity extends BrinovioActivity {
    @ViewInject(click = "onClick", id = R.id.ep_lr_nav_local_back)
    private RelativeLayout lr_back;
    @ViewInject(id = R.id.ep_local_nav_title)
    private TextView tx_title;
    @ViewInject(id = R.id.ep_btn_nav_share)
    private ImageButton btn_share;
    @ViewInject(id = R.id.ep_tx_user_info_name)
    private TextView tx_name;
    @ViewInject(click = "onClick", id = R.id.epl_user_info_email)
    private EPPercentLinearLayout epl_email;
    @ViewInject(id = R.id.ep_tx_user_info_email)
    private TextView tx_email;

    private static final int REQUEST_EMAIL = 1;
    /**
     * Null or empty means unbound, and this decides which screen a tap opens.
     */
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ep_activity_user_info_set);
        tx_title.setText(R.string.ep_tx_personal_info);
        btn_share.setVisibility(View.GONE);
        // Needs at least one stored UserInfoDao row; get(0) on an empty result throws, so this
        // screen expects a saved user.
        UserInfoDao userInfo = EPUtilsClass.getDb().findAll(UserInfoDao.class).get(0);
        tx_name.setText(userInfo.getUsername());
        showEmail(userInfo.getEmail());
    }

    private void showEmail(String email) {
        this.email = email;
        // Null and "" both show the unbound text rather than a blank field.
        if (email == null || email.isEmpty()) {
            tx_email.setText(R.string.ep_tx_email_unbound);
        } else {
            tx_email.setText(email);
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ep_lr_nav_local_back:
                finish();
                break;
            case R.id.epl_user_info_email:
                Class<?> next = email == null || email.isEmpty() ? EPBindMailActivity.class : EPChangeBindEmailActivity.class;
                startActivityForResult(new Intent(this, next), REQUEST_EMAIL);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 绑定成功返回 1, 更换成功返回 RESULT_OK, 都带有新邮箱 "email"
        if (requestCode == REQUEST_EMAIL && data != null && data.getStringExtra("email") != null) {
            showEmail(data.getStringExtra("email"));
        }
    }
}
