package com.brinovio.eapilpanorama.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.core.EPApplication;
import com.brinovio.eapilpanorama.dao.EPLoginDao;
import com.brinovio.eapilpanorama.dao.UserInfoDao;
import com.brinovio.eapilpanorama.utility.EPUtilsClass;
import com.brinovio.eapilpanorama.utility.ShowToast;
import com.brinovio.eapilpanorama.utility.UUIDS;
import com.brinovio.eapilpanorama.utility.utils.EPNoFastClickUtils;

import java.security.NoSuchAlgorithmException;

import org.brinovio.master.BrinovioActivity;
import org.brinovio.master.BrinovioUtilsClass;
import org.brinovio.master.annotation.view.ViewInject;
import org.brinovio.master.http.BrinovioGsonRequest;
import org.brinovio.master.http.BrinovioUIDataListener;

/**
 * 登录界面: 登录成功后保存 token, 用户信息与 session, 回到摄像机列表
 */
public class EPLoginActivity extends BrinovioActivity {
    @ViewInject(click = "onClick", id = R.id.ep_lr_nav_local_back)
    private RelativeLayout lr_local_back;
    @ViewInject(id = R.id.ep_local_nav_title)
    private TextView tx_title;
    @ViewInject(id = R.id.ep_edit_login_user)
    private EditText et_user;
    @ViewInject(id = R.id.ep_edit_login_password)
    private EditText et_password;
    @ViewInject(click = "onClick", id = R.id.ep_btn_login)
    private Button btn_login;
    @ViewInject(click = "onClick", id = R.id.ep_tx_login_forget)
    private TextView tx_forget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ep_activity_login);
        tx_title.setText(R.string.ep_login_text);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ep_btn_login:
                if (!EPNoFastClickUtils.isFastClick()) {
                    login();
                }
                break;
            case R.id.ep_lr_nav_local_back:
                finish();
                break;
            case R.id.ep_tx_login_forget:
                startActivity(new Intent(this, EPRestorePasswordActivity.class));
                break;
        }
    }

    private void login() {
        final String username = et_user.getText().toString().trim();
        String password = et_password.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            ShowToast.makeTextAnim(this, R.string.ep_tx_login_empty, Toast.LENGTH_SHORT, R.style.anim_view, R.drawable.ep_shape_toast__bg);
            return;
        }
        final EPLoginDao loginDao = new EPLoginDao();
        loginDao.setUsername(username);
        try {
            loginDao.setPassword(BrinovioUtilsClass.getMD5(password));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        loginDao.setAlias(UUIDS.getUniquePsuedoID(false));
        btn_login.setEnabled(false);
        BrinovioGsonRequest<EPLoginDao> request = new BrinovioGsonRequest<EPLoginDao>(Request.Method.POST,
                "https://public.service.example:8800/user/login", EPUtilsClass.ObjectToJson(loginDao), EPLoginDao.class,
                new BrinovioUIDataListener<EPLoginDao>() {
                    @Override
                    public void onResponse(EPLoginDao response) {
                        btn_login.setEnabled(true);
                        if (response.getCode() != 0) {
                            ShowToast.makeTextAnim(EPLoginActivity.this, R.string.ep_tx_login_error, Toast.LENGTH_SHORT, R.style.anim_view,
                                    R.drawable.ep_shape_toast__bg);
                            return;
                        }
                        EPUtilsClass.setToken(response.getToken());
                        EPUtilsClass.setInputSession(username);
                        EPUtilsClass.getDb().deleteAll(UserInfoDao.class);
                        UserInfoDao userInfo = new UserInfoDao();
                        userInfo.setUsername(response.getUsername());
                        userInfo.setPassword(loginDao.getPassword());
                        userInfo.setPhone(response.getPhone());
                        userInfo.setPicUrl(response.getPicUrl());
                        userInfo.setEmail(response.getEmail());
                        EPUtilsClass.getDb().save(userInfo);
                        Intent intent = new Intent(EPLoginActivity.this, EPMainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        btn_login.setEnabled(true);
                        ShowToast.makeTextAnim(EPLoginActivity.this, R.string.ep_tx_error_network, 2000, R.style.anim_view,
                                R.drawable.ep_shape_toast__bg);
                    }
                }, null);
        EPApplication.getInstance().getRequestQueue().add(request);
    }
}
