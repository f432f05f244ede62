/*
 * Binds an email address to the logged-in account in three chained server calls. sendVertify posts
 * the address and asks for a code. On success it stores the returned token and starts a 60-second
 * countdown. confirmEmailcode posts the typed code with that token as the Authorization header,
 * and a 0 reply triggers bindEmail. bindEmail's success replaces the session and token, rewrites
 * the stored user record with the new email, and returns result code 1 with an "email" extra. A
 * 401 on any call forces a logout, and the mail field set in the first step is what gets bound.
 */
package com.brinovio.eapilpanorama.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.component.EPClearEditText;
import com.brinovio.eapilpanorama.core.EPApplication;
import com.brinovio.eapilpanorama.dao.ChangeUserNameDao;
import com.brinovio.eapilpanorama.dao.ConfirmEmailCodeDao;
import com.brinovio.eapilpanorama.dao.MailVertifyDao;
import com.brinovio.eapilpanorama.dao.ResultTypeDao;
import com.brinovio.eapilpanorama.dao.UserInfoDao;
import com.brinovio.eapilpanorama.dao.VertifyCurrentEmailDao;
import com.brinovio.eapilpanorama.utility.EPCommonMethod;
import com.brinovio.eapilpanorama.utility.EPUtilsClass;
import com.brinovio.eapilpanorama.utility.SendCountDownTimer;
import com.brinovio.eapilpanorama.utility.ShowToast;
import com.brinovio.eapilpanorama.utility.utils.EPNoFastClickUtils;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brinovio.master.BrinovioActivity;
import org.brinovio.master.annotation.view.ViewInject;
import org.brinovio.master.http.BrinovioGsonRequest;
import org.brinovio.master.http.BrinovioUIDataListener;

public class EPBindMailActivity extends BrinovioActivity {
    @ViewInject(click = "onClick", id = R.id.ep_lr_nav_local_back)
    private RelativeLayout lr_local_back;
    @ViewInject(id = R.id.ep_edit_bind_mail)
    private EPClearEditText ep_et_mail;
    @ViewInject(id = R.id.ep_local_nav_title)
    private TextView tx_title;
    @ViewInject(id = R.id.ep_btn_nav_share)
    private ImageButton img_share;
    /**
     * Shows the countdown. On a successful send it becomes visible and btn_send is hidden.
     */
    @ViewInject(id = R.id.ep_tx_main_last_send_time)
    private TextView tx_send_time;
    @ViewInject(click = "onClick", id = R.id.ep_btn_mail_vertify_send)
    private Button btn_send;
    @ViewInject(click = "onClick", id = R.id.ep_btn_bind_mail_ok)
    private Button btn_ok;
    @ViewInject(id = R.id.ep_mail_vertify_code)
    private EPClearEditText ep_et_vertify;
    /**
     * Created on each successful send, cancelled before the next send, and cancelled in onDestroy.
     */
    private SendCountDownTimer timer;
    private ConfirmEmailCodeDao confirmEmailCode;
    /**
     * Set only by sendVertify from the trimmed input. bindEmail and BindMailListener use this
     * stored value, so editing the field after the code was sent does not change the address that
     * gets bound.
     */
    private String mail;
    /**
     * Comes from the send-code reply. It stays null until a send succeeds, and confirmEmailcode
     * refuses to run while it is null.
     */
    private String token;
    /**
     * The back paths return RESULT_OK with a "new_email" extra only when this is non-null, and
     * RESULT_CANCELED otherwise.
     */
    private String new_mail =null;
    public static final int CHANGE_NEW_MAIL_SUCCESS=3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epbind_mail);
        tx_title.setText(R.string.ep_bind_mail);
        img_share.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            // Stops the countdown so its ticks do not keep updating views of a destroyed activity.
            timer.cancel();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ep_btn_mail_vertify_send:
                // Fast taps are dropped. An empty field and a badly formed address both show the
                // same toast, and sendVertify checks the format again.
                if (!EPNoFastClickUtils.isFastClick()) {
                    if (ep_et_mail.getText().toString().trim().length()<1) {
                        ShowToast.makeTextAnim(this, R.string.new_maile_error, Toast.LENGTH_SHORT, R.style.anim_view,
                                R.drawable.ep_shape_toast__bg);
                    }else if(!EPCommonMethod.checkEmail(ep_et_mail.getText().toString().trim())){
                        ShowToast.makeTextAnim(this, R.string.new_maile_error, Toast.LENGTH_SHORT, R.style.anim_view,
                                R.drawable.ep_shape_toast__bg);
                    }else {
                        sendVertify();
                    }
                }
                break;
            case R.id.ep_btn_bind_mail_ok:
                // No fast-click guard here. confirmEmailcode does its own input checks.
                confirmEmailcode();
                break;
            case R.id.ep_lr_nav_local_back:
                if (new_mail!=null) {
                    Intent intent = new Intent();
                    intent.putExtra("new_email",new_mail);
                    setResult(RESULT_OK,intent);
                }else{
                    setResult(RESULT_CANCELED);
                }
                finish();
                break;
        }
    }

    /**
     * Handles the send-code reply. Each path makes btn_send clickable again, undoing sendVertify's
     * lock.
     */
    private class ResponseListener implements BrinovioUIDataListener<ConfirmEmailCodeDao> {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            btn_send.setClickable(true);
            // A 401 forces a logout. Any other failure, including one with no networkResponse,
            // only shows the network toast.
            if (volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 401) {
                EPUtilsClass.forceToLogout();
            } else {
                ShowToast.makeTextAnim(EPBindMailActivity.this, R.string.ep_tx_error_network, 2000, R.style.anim_view,
                        R.drawable.ep_shape_toast__bg);
            }
        }

        @Override
        public void onResponse(ConfirmEmailCodeDao confirmEmailCodeDao) {
            int code = confirmEmailCodeDao.getCode();
            switch (code) {
                case 0:
                    ShowToast.makeTextAnim(EPBindMailActivity.this, R.string.ep_confirm_send_code_success,
                            Toast.LENGTH_SHORT, R.style.anim_view, R.drawable.ep_shape_toast__bg);
                    // 60 * 1000 ms with a 1000 ms interval gives about 60 ticks. The token is kept
                    // for the confirm step.
                    timer = new SendCountDownTimer(60 * 1000, 1000, tx_send_time, btn_send,
                            EPBindMailActivity.this.getResources().getString(R.string.ep_time_last));
                    timer.start();
                    btn_send.setVisibility(View.GONE);
                    tx_send_time.setVisibility(View.VISIBLE);
                    token = confirmEmailCodeDao.getToken();
                    break;
                // Server code 100027 gets its own message. Every other non-zero code falls to the
                // default toast.
                case 100027:
                    ShowToast.makeTextAnim(EPBindMailActivity.this, R.string.ep_new_email_has_register, Toast.LENGTH_SHORT,
                            R.style.anim_view, R.drawable.ep_shape_toast__bg);
                    break;
                default:
                    ShowToast.makeTextAnim(EPBindMailActivity.this, R.string.ep_confirm_send_code_error, Toast.LENGTH_SHORT,
                            R.style.anim_view, R.drawable.ep_shape_toast__bg);
                    break;
            }
            btn_send.setClickable(true);
        }
    }

    /**
     * Called only after the code check returns 0. If getEncodeToken throws
     * NoSuchAlgorithmException, the trace is printed and the request goes out without an
     * Authorization header.
     */
    private void bindEmail() {
        confirmEmailCode = new ConfirmEmailCodeDao();
        confirmEmailCode.setCmd("bind");
        confirmEmailCode.setNewEmail(mail);
        String confirmEmailcodeJson = EPUtilsClass.ObjectToJson(confirmEmailCode);
        Map<String, String> headMap = new HashMap<>();
        try {
            headMap.put("Authorization", EPUtilsClass.getEncodeToken());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        BrinovioGsonRequest<ChangeUserNameDao> bindRequest = new BrinovioGsonRequest<ChangeUserNameDao>(Request.Method.POST, "https://api.service.example:8800/user/bindEmail", confirmEmailcodeJson, ChangeUserNameDao.class,
                new BindMailListener(), headMap);
        EPApplication.getInstance().getRequestQueue().add(bindRequest);
    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    private void confirmEmailcode() {
        String vertify = ep_et_vertify.getText().toString().trim();
        // Rejects the input when no send has succeeded yet, when the code is empty, or when it is
        // longer than 6 characters. Only the length is checked: "1234567" is refused, while "12ab"
        // is sent.
        if (token == null || vertify.isEmpty() || vertify.length() > 6) {
            ShowToast.makeTextAnim(this, R.string.ep_confirm_code_error, Toast.LENGTH_SHORT,
                    R.style.anim_view, R.drawable.ep_shape_toast__bg);
            return;
        }
        VertifyCurrentEmailDao vertifyCurrentEmailDao = new VertifyCurrentEmailDao();
        vertifyCurrentEmailDao.setVerifycode(vertify);
        String jsonStr = EPUtilsClass.ObjectToJson(vertifyCurrentEmailDao);
        Map<String, String> tokenvertify = new HashMap<>();
        // This call sends the raw token from the send-code reply, while the send and bind calls
        // use getEncodeToken.
        tokenvertify.put("Authorization", token);

        BrinovioGsonRequest<ResultTypeDao> currentEmail = new BrinovioGsonRequest<ResultTypeDao>(Request.Method.POST, "https://api.service.example:8800/user/confirmEmailcode", jsonStr, ResultTypeDao.class,
                new ConfirmEmailVertifyListener(), tokenvertify);
        EPApplication.getInstance().getRequestQueue().add(currentEmail);
    }

    private void sendVertify() {
        // A running countdown is cancelled and dropped first, so only the timer from this send's
        // reply stays active.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        mail = ep_et_mail.getText().toString().trim();
        if (!EPCommonMethod.checkEmail(mail)){
            ShowToast.makeTextAnim(this, R.string.new_maile_error, Toast.LENGTH_SHORT,
                    R.style.anim_view, R.drawable.ep_shape_toast__bg);
            return;
        }
        MailVertifyDao mail_vertify = new MailVertifyDao();
        mail_vertify.setEmail(mail);
        mail_vertify.setCmd("bind");
        String language = null;
        // The country is tested before the language. A device with language en and country CN
        // therefore gets "zh", and languages other than zh, en or ja leave language null.
        if (EPCommonMethod.getlanguageCountry(this).contains("CN")) {
            language = "zh";
        } else if (EPCommonMethod.getlanguage(this).contains("en")) {
            language = "en";
        } else if (EPCommonMethod.getlanguage(this).contains("ja")) {
            language = "ja";
        }
        mail_vertify.setLanguage(language);
        String jsonStr = EPUtilsClass.ObjectToJson(mail_vertify);
        Map<String, String> headMap = new HashMap<>();

        try {
            headMap.put("Authorization", EPUtilsClass.getEncodeToken());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        BrinovioGsonRequest<ConfirmEmailCodeDao> sendCodeRequest = new BrinovioGsonRequest<ConfirmEmailCodeDao>(Request.Method.POST, "https://api.service.example:8800/user/sendCodeToEmail", jsonStr, ConfirmEmailCodeDao.class,
                new ResponseListener(), headMap);
        // Locked before queuing so extra taps cannot queue duplicate requests. Both
        // ResponseListener paths unlock it.
        btn_send.setClickable(false);
        EPApplication.getInstance().getRequestQueue().add(sendCodeRequest);
    }

    private class ConfirmEmailVertifyListener implements BrinovioUIDataListener<ResultTypeDao> {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            if (volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 401) {
                EPUtilsClass.forceToLogout();
            } else {
                ShowToast.makeTextAnim(EPBindMailActivity.this, R.string.ep_tx_error_network, 2000, R.style.anim_view,
                        R.drawable.ep_shape_toast__bg);
            }
        }

        @Override
        public void onResponse(ResultTypeDao resultTypeDao) {
            int code = resultTypeDao.getCode();
            // Only 0 moves on to bindEmail. Any other code shows the mismatch toast, and the user
            // can retry with a new code.
            if (code == 0) {
                bindEmail();
            } else {
                ShowToast.makeTextAnim(EPBindMailActivity.this, R.string.ep_mail_vertify_error, Toast.LENGTH_SHORT, R.style.anim_view,
                        R.drawable.ep_shape_toast__bg);
            }
        }
    }

    private class BindMailListener implements BrinovioUIDataListener<ChangeUserNameDao> {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            if (volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 401) {
                EPUtilsClass.forceToLogout();
            } else {
                ShowToast.makeTextAnim(EPBindMailActivity.this, R.string.ep_tx_error_network, 2000, R.style.anim_view,
                        R.drawable.ep_shape_toast__bg);
            }
        }

        @Override
        public void onResponse(ChangeUserNameDao changeUserNameDao) {
            int code = changeUserNameDao.getCode();
            if (code==0){
                ShowToast.makeTextAnim(EPBindMailActivity.this, R.string.bind_success, Toast.LENGTH_SHORT, R.style.anim_view,
                        R.drawable.ep_shape_toast_green_bg);
                // The new token from the bind reply replaces the old one before the local record
                // is rewritten.
                EPUtilsClass.setInputSession(mail);
                EPUtilsClass.setToken(changeUserNameDao.getToken());
                List<UserInfoDao> userInfo = EPUtilsClass.getDb().findAll(UserInfoDao.class);
                // Reads the first stored row. With no rows, get(0) throws
                // IndexOutOfBoundsException.
                UserInfoDao userInfoDao = userInfo.get(0);
                String username = userInfoDao.getUsername();
                String password = userInfoDao.getPassword();
                String phone = userInfoDao.getPhone();
                String picUrl= userInfoDao.getPicUrl();
                // All rows are deleted and one new row is saved. Only username, password, phone
                // and picture URL carry over, along with the new email.
                EPUtilsClass.getDb().deleteAll(UserInfoDao.class);
                UserInfoDao new_userInfo = new UserInfoDao();
                new_userInfo.setUsername(username);
                new_userInfo.setPassword(password);
                new_userInfo.setPhone(phone);
                new_userInfo.setPicUrl(picUrl);
                new_userInfo.setEmail(mail);
                EPUtilsClass.getDb().save(new_userInfo);
                Intent intent = new Intent();
                intent.putExtra("email",mail);
                // Result code 1 (RESULT_FIRST_USER) with an "email" extra, distinct from the
                // RESULT_OK and RESULT_CANCELED that the back paths return.
                setResult(1,intent);
                finish();

            } else {
                ShowToast.makeTextAnim(EPBindMailActivity.this, R.string.bind_failed, Toast.LENGTH_SHORT, R.style.anim_view,
                        R.drawable.ep_shape_toast__bg);
            }


        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Runs for every key, not just back. The result is set before super's default handling,
        // which finishes the screen on back.
        if (new_mail!=null) {
            Intent intent = new Intent();
            intent.putExtra("new_email",new_mail);
            setResult(RESULT_OK,intent);
        }else{
            setResult(RESULT_CANCELED);
        }
        return super.onKeyDown(keyCode, event);
    }
}
