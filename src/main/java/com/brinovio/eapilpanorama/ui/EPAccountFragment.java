/*
 * Shows the personal-center screen. On each resume it reads the stored token to pick a logged-in
 * view (user name, avatar loaded from the stored picture path, logout button, personal-info row)
 * or a logged-out view that sends taps to the login screen. Taps on the avatar or personal-info
 * row go through requestStoragePermission, which opens the user-info editor once read and write
 * rights are held. Logout runs through a confirmation dialog whose cancel callback calls logout.
 * logout posts a logout request, then clearToken wipes the local user and camera tables and the
 * token and opens login, and showPersonalInfo hides the personal widgets.
 */
package com.brinovio.eapilpanorama.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.brinovio.alarmpush.BrinovioAlarmPushTools;
import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.core.EPApplication;
import com.brinovio.eapilpanorama.dao.CameraInfoDao;
import com.brinovio.eapilpanorama.dao.ResultTypeDao;
import com.brinovio.eapilpanorama.dao.UserInfoDao;
import com.brinovio.eapilpanorama.utility.EPCircleImageCameraShot;
import com.brinovio.eapilpanorama.utility.EPCommonMethod;
import com.brinovio.eapilpanorama.utility.EPUtilsClass;
import com.brinovio.eapilpanorama.utility.dialog.AppleDialog;
import com.brinovio.eapilpanorama.utility.utils.EPNoFastClickUtils;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;

import org.brinovio.master.core.EPActivityManager;
import org.brinovio.master.http.BrinovioGsonRequest;
import org.brinovio.master.http.BrinovioUIDataListener;
import org.brinovio.master.ui.EPPercentLinearLayout;

/**
 * 用户个人中心fragment界面
 */

public class EPAccountFragment extends Fragment implements View.OnClickListener {
    private View view;
    private RelativeLayout ep_lr_login;
    private TextView tx_fragment_title, tx_username, versionTx;
    private Button btn_logout;
    private EPPercentLinearLayout linear_help;

    /**
     * Set only by onRequestPermissionsResult (request code 3 for read, 1 for write). Once both are
     * true, requestStoragePermission opens the editor without asking the helper methods again.
     * They belong to this fragment instance, so a new instance starts with both false.
     */
    private boolean hasReadRights = false;
    private boolean hasWriteRights = false;

    private EPPercentLinearLayout ep_lr_personal;//个人信息布局
    private EPCircleImageCameraShot userShot;//头像
    /**
     * Cached after the first lookup in onResume, so the package manager is queried once per
     * fragment instance. It is set to an empty string if the lookup fails, so the later trim
     * cannot hit null.
     */
    private String versionName;
    /**
     * Created on the first logout tap and reused afterwards, so its texts, colour and listener are
     * applied once.
     */
    private AppleDialog appleDialog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself;
        // initView relies on this field being set first.
        view = inflater.inflate(R.layout.ep_layout_user_account, container, false);
        initView();
        return view;
    }

    /**
     * Binds the widgets and sends taps on the avatar, help row, logout button, login row and
     * personal-info row to onClick, which tells them apart by view id.
     */
    private void initView() {
        ep_lr_personal = (EPPercentLinearLayout) view.findViewById(R.id.epl_person_info);
        tx_fragment_title = (TextView) view.findViewById(R.id.ep_common_main_title);
        ep_lr_login = (RelativeLayout) view.findViewById(R.id.ep_lr_login);
        tx_username = (TextView) view.findViewById(R.id.ep_tx_user_account_name);
        btn_logout = (Button) view.findViewById(R.id.ep_btn_user_logout);
        linear_help = (EPPercentLinearLayout) view.findViewById(R.id.epl_help);
        userShot = (EPCircleImageCameraShot) view.findViewById(R.id.ep_img_user_photo);
        userShot.setOnClickListener(this);
        versionTx = (TextView) view.findViewById(R.id.ep_tx_version_name);

        linear_help.setOnClickListener(this);
        btn_logout.setOnClickListener(this);
        ep_lr_login.setOnClickListener(this);
        ep_lr_personal.setOnClickListener(this);
        tx_fragment_title.setText(R.string.ep_tx_personal_page);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the screen reflects a login or logout done in another activity,
        // for example on return from the login screen. A null or empty token counts as logged out.
        String token = EPUtilsClass.getToken();
        //取出token
        if (token != null && !token.isEmpty()) {
            btn_logout.setVisibility(View.VISIBLE);

            // When logged in, the login row stops reacting to taps, so onClick's login case is
            // reached only in the logged-out state.
            ep_lr_login.setClickable(false);

            // Only the first stored user row is shown. If the table is empty, the logged-in
            // widgets are still made visible while the name and avatar keep their earlier content.
            List<UserInfoDao> userInfoDaos = EPUtilsClass.getDb().findAll(UserInfoDao.class);
            showPersonalInfo(true);
            if (userInfoDaos.size() > 0) {
                tx_username.setText(userInfoDaos.get(0).getUsername().trim());

                // The stored picture path has no scheme, so https is prefixed before the avatar is
                // loaded.
                String requestUrl = "https://" + userInfoDaos.get(0).getPicUrl();
                userShot.pullDeivceShotUrl(requestUrl, getActivity(), "", 3);

            }

        } else {
            ep_lr_login.setClickable(true);
            tx_username.setText(R.string.ep_login_text);
            btn_logout.setVisibility(View.GONE);

            // Passing false also resets the avatar to the default image, so a previous user's
            // picture is not left on screen.
            showPersonalInfo(false);
        }

        //设置版本号
        if (versionName == null) {
            //获取软件版本号
            PackageManager manager = this.getActivity().getPackageManager();
            PackageInfo info;
            try {
                info = manager.getPackageInfo
                        (this.getActivity().getPackageName(), 0);
                versionName = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                versionName = "";
            }
        }

        versionTx.setText(versionName.trim());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ep_img_user_photo:
                //用户中心拍照
                if (!EPNoFastClickUtils.isFastClick()) {
                    String token = EPUtilsClass.getToken();
                    //取出token
                    if (token != null && !token.isEmpty()) {
                        //对权限的存储卡进行授权
                        requestStoragePermission();
                    } else {
                        Intent intent = new Intent(getActivity(), EPLoginActivity.class);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.ep_lr_login:
                //登录
                Intent intent = new Intent(getActivity(), EPLoginActivity.class);
                startActivity(intent);
                break;
            case R.id.ep_btn_user_logout:
                //退出当前登录的账户
                if (appleDialog == null) {
                    appleDialog = new AppleDialog(getActivity(),
                            R.string.ep_tx_alarm_logout_message,
                            R.string.ep_tx_yes,
                            R.string.cancel, "");
                    appleDialog.setFirstColor(R.color.red);
                    // What the dialog's buttons do is decided in OnAppClickListener, where only
                    // doCancel performs the logout.
                    appleDialog.setClicklistener(new OnAppClickListener());
                    appleDialog.setCanceledOnTouchOutside(false);
                }
                appleDialog.show();
                break;
            case R.id.epl_person_info:
                //进入个人信息界面
                requestStoragePermission();
                break;
            case R.id.epl_help:
                //进入帮助中心界面
                Intent helpIntent = new Intent(getActivity(), EPDeviceHelpActivity.class);
                startActivity(helpIntent);
                break;
            default:
                break;
        }
    }

    /**
     * 退出账户登录
     */
    private void logout() {
        // Stays empty if encoding throws, so the request is still sent, with an empty
        // Authorization header.
        String token = "";
        try {
            token = EPUtilsClass.getEncodeToken();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        HashMap<String, String> headMap = new HashMap<String, String>();
        headMap.put("Authorization", token);

        BrinovioGsonRequest<ResultTypeDao> gsRequest = new BrinovioGsonRequest<>(Request.Method.POST,
                "https://public.service.example:8800/user/logout",
                null,
                ResultTypeDao.class,
                new ResponseListener(),
                headMap);
        // The request is queued and local state is cleared at once, without waiting for the reply.
        // ResponseListener ignores both success and error, so the server's answer never changes
        // what the user sees.
        EPApplication.getInstance().getRequestQueue().add(gsRequest);
        clearToken();
        //将当前账户的推送信息去除
        BrinovioAlarmPushTools.getInstance().removeAllGid();

        // Runs after clearToken has already started the login activity, and resets this fragment's
        // widgets for when the user returns.
        showPersonalInfo(false);
    }

    //清除某些缓存，废除token，退出登录界面，
    private void clearToken() {
        // Emptying the user table matters to doCancel, which calls logout only when a user row
        // exists; a second logout after this does nothing.
        EPUtilsClass.getDb().deleteAll(UserInfoDao.class);
        EPUtilsClass.setToken("");
        EPUtilsClass.getDb().deleteAll(CameraInfoDao.class);
        //清除所有通知
        JPushInterface.clearAllNotifications(getActivity());
        Intent intent = new Intent(getActivity(), EPLoginActivity.class);
        startActivity(intent);
        EPActivityManager.getActivityManager().popAllActivityExceptOne(EPMainActivity.class);
    }

    //是否显示个人信息
    private void showPersonalInfo(boolean isShow) {
        if (isShow) {
            btn_logout.setVisibility(View.VISIBLE);
            ep_lr_personal.setVisibility(View.VISIBLE);
        } else {
            btn_logout.setVisibility(View.GONE);
            userShot.setImageResource(R.drawable.ep_img_default);
            ep_lr_personal.setVisibility(View.GONE);
            // postInvalidate queues a redraw of the whole fragment view. getView() has a value
            // here because this is reached only from onResume and from logout, both after
            // onCreateView.
            getView().postInvalidate();
        }

    }

    // 权限
    private void requestStoragePermission() {
        // The first branch uses rights recorded by earlier permission callbacks. Otherwise the
        // helpers are asked; && short-circuits, so the write check runs only when the read check
        // returns true, and the editor opens only when both return true. If either returns false,
        // nothing opens on this tap.
        if (hasReadRights && hasWriteRights) {
            Intent i = new Intent(getActivity(), EPUserInfoSetActivity.class);
            startActivity(i);
        } else if (EPCommonMethod.requestReadPermission(getActivity()) && EPCommonMethod.requestWritePermission(getActivity())) {
            // 获得读写SD卡权限
            Intent i = new Intent(getActivity(), EPUserInfoSetActivity.class);
            startActivity(i);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is examined, so each code is treated as a one-permission
        // request. A denial leaves the flag unchanged rather than clearing it.
        if (requestCode == 3 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            hasReadRights = true;
        }
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            hasWriteRights = true;
        }
    }

    /**
     * AppleDialog点击回调实现类
     */
    private class OnAppClickListener implements AppleDialog.ClickListenerInterface {

        @Override
        public void doConfirm() {
            if (appleDialog != null) {
                appleDialog.dismiss();
            }
        }

        @Override
        public void doCancel() {
            // Logging out only when a stored user row exists means the callback does nothing if
            // the account was already cleared.
            if (appleDialog != null) {
                appleDialog.dismiss();
            }
            List<UserInfoDao> userInfoDaos = EPUtilsClass.getDb().findAll(UserInfoDao.class);
            if (userInfoDaos.size() > 0) {
                logout();
            }
        }
    }

    /**
     * 登出监听回调
     */
    private class ResponseListener implements BrinovioUIDataListener<ResultTypeDao> {
        /**
         * Both callbacks are empty, so the logout flow does not depend on the server's answer.
         */
        @Override
        public void onResponse(ResultTypeDao response) {
        }

        @Override
        public void onErrorResponse(VolleyError error) {
        }
    }

}
