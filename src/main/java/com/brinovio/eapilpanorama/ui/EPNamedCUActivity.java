package com.brinovio.eapilpanorama.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.component.EPClearEditText;
import com.brinovio.eapilpanorama.core.EPApplication;
import com.brinovio.eapilpanorama.dao.LangTaoCameraInfoDao;
import com.brinovio.eapilpanorama.dao.ResultTypeDao;
import com.brinovio.eapilpanorama.utility.EPUtilsClass;
import com.brinovio.eapilpanorama.utility.ShowToast;
import com.brinovio.eapilpanorama.utility.utils.EPNavHelpUtils;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.brinovio.master.BrinovioActivity;
import org.brinovio.master.annotation.view.ViewInject;
import org.brinovio.master.core.EPActivityManager;
import org.brinovio.master.http.BrinovioGsonRequest;
import org.brinovio.master.http.BrinovioUIDataListener;

/**
 * 摄像机命名: type 0 为新添加的摄像机命名, 完成后回到摄像机列表; type 1 修改名称, 以 "dev" 返回新名称
 */
public class EPNamedCUActivity extends BrinovioActivity {

    @ViewInject(id = R.id.ep_lr_nav_local_back, click = "onClick")
    RelativeLayout btn_back;
    @ViewInject(id = R.id.ep_local_nav_title)
    TextView tx_title;
    @ViewInject(id = R.id.ep_btn_nav_share)
    ImageButton btn_share;
    @ViewInject(id = R.id.ep_edit_named_name)
    EPClearEditText edit_name;
    @ViewInject(id = R.id.ep_btn_named_ok, click = "onClick")
    Button btn_ok;

    private String uuid;
    private int type;

    public static void intentTo(Context context, String uuid, int type) {
        Intent intent = new Intent(context, EPNamedCUActivity.class);
        intent.putExtra("uuid", uuid);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ep_activity_named);
        EPNavHelpUtils.initState(this);
        uuid = getIntent().getStringExtra("uuid");
        type = getIntent().getIntExtra("type", 0);
        tx_title.setText(type == 0 ? R.string.ep_tx_named_new : R.string.ep_tx_named_rename);
        btn_share.setVisibility(View.GONE);
        for (LangTaoCameraInfoDao camera : EPApplication.getInstance().getGlobalInfoList()) {
            if (camera.getUuid().equals(uuid)) {
                edit_name.setText(camera.getName());
            }
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ep_lr_nav_local_back:
                finish();
                break;
            case R.id.ep_btn_named_ok:
                String name = edit_name.getText().toString().trim();
                if (name.isEmpty()) {
                    ShowToast.makeTextAnim(this, R.string.ep_tx_named_empty, 2000, R.style.anim_view, R.drawable.ep_shape_toast__bg);
                } else {
                    rename(name);
                }
                break;
        }
    }

    private void rename(final String name) {
        Map<String, String> body = new HashMap<>();
        body.put("cameraid", uuid);
        body.put("name", name);
        Map<String, String> headers = new HashMap<>();
        try {
            headers.put("Authorization", EPUtilsClass.getEncodeToken());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        btn_ok.setEnabled(false);
        BrinovioGsonRequest<ResultTypeDao> request = new BrinovioGsonRequest<ResultTypeDao>(Request.Method.POST,
                "https://api.panocam.example:8800/camera/rename", EPUtilsClass.ObjectToJson(body), ResultTypeDao.class,
                new BrinovioUIDataListener<ResultTypeDao>() {
                    @Override
                    public void onResponse(ResultTypeDao response) {
                        btn_ok.setEnabled(true);
                        if (response.getCode() != 0) {
                            ShowToast.makeTextAnim(EPNamedCUActivity.this, R.string.ep_tx_named_failed, 2000,
                                    R.style.anim_view, R.drawable.ep_shape_toast__bg);
                        } else if (type == 0) {
                            // 新摄像机: 回到摄像机列表, 列表在 onResume 时重新获取
                            EPActivityManager.getActivityManager().popAllActivityExceptOne(EPMainActivity.class);
                        } else {
                            Intent data = new Intent();
                            data.putExtra("dev", name);
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        btn_ok.setEnabled(true);
                        if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                            EPUtilsClass.forceToLogout();
                        } else {
                            ShowToast.makeTextAnim(EPNamedCUActivity.this, R.string.ep_tx_error_network, 2000,
                                    R.style.anim_view, R.drawable.ep_shape_toast__bg);
                        }
                    }
                }, headers);
        EPApplication.getInstance().getRequestQueue().add(request);
    }
}
