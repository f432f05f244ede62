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
    @ViewInject(id = R.id.ep_ll_main_camera)
    private View page_camera;
    @ViewInject(id = R.id.ep_fl_main_album)
    private View page_album;
    @ViewInject(id = R.id.ep_fl_main_account)
    private View page_account;
    @ViewInject(click = "onClick", id = R.id.ep_tx_tab_camera)
    private TextView tab_camera;
    @ViewInject(click = "onClick", id = R.id.ep_tx_tab_album)
    private TextView tab_album;
    @ViewInject(click = "onClick", id = R.id.ep_tx_tab_account)
    private TextView tab_account;

    private ArrayAdapter<LangTaoCameraInfoDao> cameraAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ep_activity_main);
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
        list_camera.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LangTaoCameraInfoDao camera = cameraAdapter.getItem(position);
                EPRemotePlayActivity.intentTo(EPMainActivity.this, camera.getName(), camera.getTemplate(), camera.getUuid(),
                        camera.getGid(), camera.getSharecode(), camera.getMatrix(), camera.getType());
            }
        });
        showTab(R.id.ep_tx_tab_camera);
    }

    /**
     * 切换底部标签: 摄像机, 相册, 我的
     */
    private void showTab(int tabId) {
        page_camera.setVisibility(tabId == R.id.ep_tx_tab_camera ? View.VISIBLE : View.GONE);
        page_album.setVisibility(tabId == R.id.ep_tx_tab_album ? View.VISIBLE : View.GONE);
        page_account.setVisibility(tabId == R.id.ep_tx_tab_account ? View.VISIBLE : View.GONE);
        for (TextView tab : new TextView[]{tab_camera, tab_album, tab_account}) {
            tab.setTextColor(getResources().getColor(tab.getId() == tabId ? R.color.ep_theme_color : R.color.ep_small_text_color, null));
        }
        tx_title.setText(((TextView) findViewById(tabId)).getText());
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
            case R.id.ep_tx_tab_camera:
            case R.id.ep_tx_tab_album:
            case R.id.ep_tx_tab_account:
                showTab(v.getId());
                break;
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
