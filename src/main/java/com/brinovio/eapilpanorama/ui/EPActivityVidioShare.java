/*
 * Lists the users a camera is shared with and lets one of them be removed. onCreate sends a GET
 * for the camera named by the "uuid" extra and fills the adapter. The adapter reports a delete
 * click through onDevDelClickListener, which POSTs the removal and drops that row only when the
 * server answers code 0. Both requests carry the Authorization header built by token, and both
 * report failures through onError.
 */
package com.brinovio.eapilpanorama.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.adapter.EPShareCameraAdapter;
import com.brinovio.eapilpanorama.core.EPApplication;
import com.brinovio.eapilpanorama.dao.EPShareCaremaInfo;
import com.brinovio.eapilpanorama.dao.ResultTypeDao;
import com.brinovio.eapilpanorama.utility.EPUtilsClass;
import com.brinovio.eapilpanorama.utility.ShowToast;
import com.brinovio.eapilpanorama.utility.network.EPStringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.brinovio.master.BrinovioActivity;
import org.brinovio.master.annotation.view.ViewInject;
import org.brinovio.master.http.BrinovioGsonRequest;
import org.brinovio.master.http.BrinovioUIDataListener;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 摄像机的分享用户列表, 可移除其中一个
 */
public class EPActivityVidioShare extends BrinovioActivity implements EPShareCameraAdapter.EPOnDevDeleteListener {

    @ViewInject(id = R.id.ep_lr_nav_local_back, click = "onClick")
    private RelativeLayout lr_back;
    @ViewInject(id = R.id.ep_local_nav_title)
    private TextView tx_title;
    @ViewInject(id = R.id.ep_tx_share_empty)
    private TextView tx_empty;
    @ViewInject(id = R.id.ep_list_share)
    private ListView list_share;

    private EPShareCameraAdapter adapter;
    /**
     * The camera id from the "uuid" extra, used in both the query and the removal body.
     */
    private String uuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ep_activity_video_share);
        tx_title.setText(R.string.ep_tx_share_title);
        uuid = getIntent().getStringExtra("uuid");
        // The adapter starts empty, and rows are added when the GET answers.
        adapter = new EPShareCameraAdapter(this, new ArrayList<EPShareCaremaInfo.ShareCaremaInfo>(), this);
        list_share.setAdapter(adapter);
        EPApplication.getInstance().getRequestQueue().add(new EPStringRequest(Request.Method.GET,
                "https://api.panocam.example:8800/user/queryCameraShareInfo?cameraid=" + uuid, new BrinovioUIDataListener<String>() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                onError(volleyError);
            }

            @Override
            public void onResponse(String result) {
                EPShareCaremaInfo info = new Gson().fromJson(result, EPShareCaremaInfo.class);
                // A non-zero code adds nothing, and the empty-list text then shows if the list is
                // still empty.
                if (info.getCode() == 0) {
                    adapter.getInfos().addAll(info.getUsergroup());
                    adapter.notifyDataSetChanged();
                }
                tx_empty.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        }, token()));
    }

    public void onClick(View view) {
        finish();
    }

    @Override
    public void onDevDelClickListener(final int idx, String userName) {
        JsonObject body = new JsonObject();
        body.addProperty("cameraid", uuid);
        body.addProperty("name", userName);
        EPApplication.getInstance().getRequestQueue().add(new BrinovioGsonRequest<>(Request.Method.POST,
                "https://api.panocam.example:8800/camera/share/remove", body.toString(), ResultTypeDao.class,
                new BrinovioUIDataListener<ResultTypeDao>() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        onError(volleyError);
                    }

                    @Override
                    public void onResponse(ResultTypeDao result) {
                        // Only code 0 removes the row and updates the empty-list text; any other
                        // code leaves the list unchanged and shows the failure toast.
                        if (result.getCode() == 0) {
                            adapter.getInfos().remove(idx);
                            adapter.notifyDataSetChanged();
                            tx_empty.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                            ShowToast.makeTextAnim(EPActivityVidioShare.this, R.string.ep_tx_share_remove_success, Toast.LENGTH_SHORT,
                                    R.style.anim_view, R.drawable.ep_shape_toast_green_bg);
                        } else {
                            ShowToast.makeTextAnim(EPActivityVidioShare.this, R.string.ep_tx_share_remove_failed, Toast.LENGTH_SHORT,
                                    R.style.anim_view, R.drawable.ep_shape_toast__bg);
                        }
                    }
                }, token()));
    }

    private Map<String, String> token() {
        Map<String, String> token = new HashMap<>();
        try {
            // If the token cannot be encoded, the map stays empty and the request is sent with no
            // Authorization header.
            token.put("Authorization", EPUtilsClass.getEncodeToken());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return token;
    }

    private void onError(VolleyError volleyError) {
        // A 401 status forces logout. Every other failure, including one with no network response,
        // shows the network-error toast.
        if (volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 401) {
            EPUtilsClass.forceToLogout();
        } else {
            ShowToast.makeTextAnim(this, R.string.ep_tx_error_network, 2000, R.style.anim_view, R.drawable.ep_shape_toast__bg);
        }
    }
}
