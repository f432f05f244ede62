package com.brinovio.eapilpanorama.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.brinovio.alarmpush.BrinovioAlarmPushTools;
import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.core.EPApplication;
import com.brinovio.eapilpanorama.dao.EPCameraListDao;
import com.brinovio.eapilpanorama.dao.LangTaoCameraInfoDao;
import com.brinovio.eapilpanorama.utility.EPConstantValue;
import com.brinovio.eapilpanorama.utility.EPUtilsClass;
import com.brinovio.eapilpanorama.utility.ShowToast;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brinovio.master.BrinovioActivity;
import org.brinovio.master.annotation.view.ViewInject;
import org.brinovio.master.http.BrinovioGsonRequest;
import org.brinovio.master.http.BrinovioUIDataListener;

/**
 * 主界面: 用户的摄像机列表; 未登录时引导登录
 */
public class EPMainActivity extends BrinovioActivity {
    @ViewInject(id = R.id.ep_common_main_title)
    private TextView tx_title;
    @ViewInject(id = R.id.ep_list_main_camera)
    private ListView list_camera;
    @ViewInject(click = "onClick", id = R.id.ep_tx_main_empty)
    private TextView tx_empty;

    private ArrayAdapter<LangTaoCameraInfoDao> cameraAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ep_activity_main);
        tx_title.setText(R.string.ep_tx_main_cameras);
        final List<LangTaoCameraInfoDao> cameras = EPApplication.getInstance().getGlobalInfoList();
        cameraAdapter = new ArrayAdapter<LangTaoCameraInfoDao>(this, R.layout.ep_item_main_camera, cameras) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.ep_item_main_camera, parent, false);
                LangTaoCameraInfoDao camera = getItem(position);
                ((TextView) view.findViewById(R.id.ep_tx_item_camera_name)).setText(camera.getName());
                ((TextView) view.findViewById(R.id.ep_tx_item_camera_type)).setText(camera.getSharecode() == null
                        ? camera.getType() : camera.getType() + " · " + getString(R.string.ep_tx_main_shared));
                return view;
            }
        };
        list_camera.setAdapter(cameraAdapter);
        list_camera.setEmptyView(tx_empty);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String token = EPUtilsClass.getToken();
        if (token == null || token.isEmpty()) {
            EPApplication.getInstance().getGlobalInfoList().clear();
            cameraAdapter.notifyDataSetChanged();
            tx_empty.setText(R.string.ep_login_text);
        } else {
            tx_empty.setText(R.string.ep_tx_main_no_camera);
            loadCameras();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ep_tx_main_empty:
                String token = EPUtilsClass.getToken();
                if (token == null || token.isEmpty()) {
                    startActivity(new Intent(this, EPLoginActivity.class));
                }
                break;
        }
    }

    /**
     * 从服务器获取摄像机列表, 填入全局列表
     */
    private void loadCameras() {
        Map<String, String> headers = new HashMap<>();
        try {
            headers.put("Authorization", EPUtilsClass.getEncodeToken());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        BrinovioGsonRequest<EPCameraListDao> request = new BrinovioGsonRequest<EPCameraListDao>(
                "http://api.panocam.example:8800/camera/list", EPCameraListDao.class, null,
                new BrinovioUIDataListener<EPCameraListDao>() {
                    @Override
                    public void onResponse(EPCameraListDao response) {
                        if (response.getCode() != 0 || response.getCameras() == null) {
                            return;
                        }
                        List<LangTaoCameraInfoDao> cameras = EPApplication.getInstance().getGlobalInfoList();
                        cameras.clear();
                        cameras.addAll(response.getCameras());
                        for (LangTaoCameraInfoDao camera : cameras) {
                            EPApplication.getInstance().getGidToDevInfo().put(camera.getGid(),
                                    EPConstantValue.DeviceInfoType.valueOf(camera.getType()));
                            if (camera.getSharecode() == null) {
                                BrinovioAlarmPushTools.getInstance().addGid(camera.getGid());
                            }
                        }
                        cameraAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 401) {
                            EPUtilsClass.forceToLogout();
                        } else {
                            ShowToast.makeTextAnim(EPMainActivity.this, R.string.ep_tx_error_network, 2000,
                                    R.style.anim_view, R.drawable.ep_shape_toast__bg);
                        }
                    }
                }, headers);
        EPApplication.getInstance().getRequestQueue().add(request);
    }
}
