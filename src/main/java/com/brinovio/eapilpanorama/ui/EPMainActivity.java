package com.brinovio.eapilpanorama.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.brinovio.alarmpush.BrinovioAlarmPushTools;
import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.adapter.EPLocalVideoAdapter;
import com.brinovio.eapilpanorama.core.EPApplication;
import com.brinovio.eapilpanorama.dao.EPCameraListDao;
import com.brinovio.eapilpanorama.dao.LangTaoCameraInfoDao;
import com.brinovio.eapilpanorama.dao.LocalVideoInfoDao;
import com.brinovio.eapilpanorama.dao.LocalVideoInfoEntry;
import com.brinovio.eapilpanorama.utility.EPCommonMethod;
import com.brinovio.eapilpanorama.utility.EPConstantValue;
import com.brinovio.eapilpanorama.utility.EPUtilsClass;
import com.brinovio.eapilpanorama.utility.ShowToast;
import com.brinovio.eapilpanorama.utility.dialog.EPNotifyCommonDialog;
import com.brinovio.eapilpanorama.utility.utils.EPCursorLoader;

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
    @ViewInject(click = "onClick", id = R.id.ep_btn_main_alarm)
    private View btn_alarm;
    @ViewInject(click = "onClick", id = R.id.ep_btn_main_add)
    private View btn_add;

    @ViewInject(id = R.id.ep_recycler_main_album)
    private RecyclerView recycler_album;
    @ViewInject(id = R.id.ep_tx_main_album_empty)
    private TextView tx_album_empty;
    @ViewInject(click = "onClick", id = R.id.ep_tx_main_album_edit)
    private TextView tx_album_edit;
    @ViewInject(click = "onClick", id = R.id.ep_btn_main_album_delete)
    private View btn_album_delete;

    private ArrayAdapter<LangTaoCameraInfoDao> cameraAdapter;
    private EPLocalVideoAdapter albumAdapter;
    private boolean albumDeleteMode = false;

    /**
     * 相册: 加载完成或有新文件时刷新; 点击文件时打开本地播放。分享被停止或被移出分享时重新加载摄像机列表
     */
    private final BroadcastReceiver mainReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("play_local_video".equals(intent.getAction())) {
                EPLocalPlayActivity.intentTo(EPMainActivity.this, intent.getStringExtra("videoPath"),
                        intent.getStringExtra("videoTitle"), null, intent.getBooleanExtra("isVideo", true));
            } else if ("EP_MESSAGE_STOP_SHARE".equals(intent.getAction())
                    || "EP_MESSAGE_REMOVE_FROM_SHARE".equals(intent.getAction())) {
                loadCameras();
            } else {
                refreshAlbum();
            }
        }
    };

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
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.ep_fl_main_account, new EPAccountFragment()).commit();
        }
        list_camera.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LangTaoCameraInfoDao camera = cameraAdapter.getItem(position);
                EPRemotePlayActivity.intentTo(EPMainActivity.this, camera.getName(), camera.getTemplate(), camera.getUuid(),
                        camera.getGid(), camera.getSharecode(), camera.getMatrix(), camera.getType());
            }
        });
        showTab(R.id.ep_tx_tab_camera);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction("EP_MESSAGE_NEW_LOADED");
        filter.addAction("play_local_video");
        filter.addAction("EP_MESSAGE_STOP_SHARE");
        filter.addAction("EP_MESSAGE_REMOVE_FROM_SHARE");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mainReceiver, filter);
        initAlbum();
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
        // 我的页面有自己的标题栏
        tx_title.setVisibility(tabId == R.id.ep_tx_tab_account ? View.GONE : View.VISIBLE);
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
            case R.id.ep_tx_main_album_edit:
                setAlbumDeleteMode(!albumDeleteMode);
                break;
            case R.id.ep_btn_main_album_delete:
                deleteChosen();
                break;
            case R.id.ep_tx_main_empty:
                String token = EPUtilsClass.getToken();
                if (token == null || token.isEmpty()) {
                    startActivity(new Intent(this, EPLoginActivity.class));
                }
                break;
            case R.id.ep_btn_main_alarm:
                // 没有 "gid" 时报警页列出自己的全部摄像机
                startActivity(new Intent(this, EPActivityMotionPage.class));
                break;
            case R.id.ep_btn_main_add:
                // 添加摄像机需要登录: 摄像机注册到当前用户的 token 下
                String userToken = EPUtilsClass.getToken();
                startActivity(new Intent(this, userToken == null || userToken.isEmpty()
                        ? EPLoginActivity.class : EPChooseDeviceActivity.class));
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
                "https://api.panocam.example:8800/camera/list", EPCameraListDao.class, null,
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
                            // a list asked for just before the user logged out is refused too: no other device is involved
                            if (EPUtilsClass.isLogin()) {
                                EPUtilsClass.forceToLogout();
                            }
                        } else {
                            ShowToast.makeTextAnim(EPMainActivity.this, R.string.ep_tx_error_network, 2000,
                                    R.style.anim_view, R.drawable.ep_shape_toast__bg);
                        }
                    }
                }, headers);
        EPApplication.getInstance().getRequestQueue().add(request);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mainReceiver);
        super.onDestroy();
    }

    /**
     * 相册页: 按天列出本地截图和录像
     */
    private void initAlbum() {
        albumAdapter = new EPLocalVideoAdapter(this);
        recycler_album.setLayoutManager(new LinearLayoutManager(this));
        recycler_album.setAdapter(albumAdapter);
        EPCursorLoader.getInstance().startLoadMedia();
        refreshAlbum();
    }

    private void refreshAlbum() {
        List<LocalVideoInfoEntry> days = EPCursorLoader.getMediaInfos();
        synchronized (days) {
            for (LocalVideoInfoEntry day : days) {
                day.setCheck(albumDeleteMode);
                for (LocalVideoInfoDao info : day.getVideoInfos()) {
                    info.setDelStatus(albumDeleteMode);
                }
            }
        }
        albumAdapter.notifyDataSetChanged();
        tx_album_empty.setVisibility(days.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * 选择状态: 点击文件为选中, 每天可全选, 底部为删除按钮
     */
    private void setAlbumDeleteMode(boolean deleteMode) {
        albumDeleteMode = deleteMode;
        tx_album_edit.setText(deleteMode ? R.string.ep_tx_album_done : R.string.ep_tx_album_select);
        btn_album_delete.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
        refreshAlbum();
    }

    private void deleteChosen() {
        int count = albumAdapter.deleteCount(EPCursorLoader.getMediaInfos());
        if (count == 0) {
            ShowToast.makeTextAnim(this, R.string.ep_tx_album_choose_first, Toast.LENGTH_SHORT, R.style.anim_view,
                    R.drawable.ep_shape_toast__bg);
            return;
        }
        final EPNotifyCommonDialog dialog = new EPNotifyCommonDialog(this, R.string.ep_tx_album_delete_count,
                R.string.ep_tx_delete, R.string.cancel, R.color.red, R.color.ep_color_common_first);
        dialog.setNotifyMessage(getString(R.string.ep_tx_album_delete_count, count));
        dialog.setClicklistener(new EPNotifyCommonDialog.ClickListenerInterface() {
            @Override
            public void doFirst() {
                dialog.dismiss();
                List<LocalVideoInfoEntry> days = EPCursorLoader.getMediaInfos();
                synchronized (days) {
                    for (LocalVideoInfoEntry day : days) {
                        for (LocalVideoInfoDao info : day.getVideoInfos()) {
                            if (info.isChoosen()) {
                                EPCommonMethod.deleteFile(info.getVideoPath());
                            }
                        }
                    }
                }
                EPCursorLoader.getInstance().startLoadMedia();
                setAlbumDeleteMode(false);
            }

            @Override
            public void doSecond() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
