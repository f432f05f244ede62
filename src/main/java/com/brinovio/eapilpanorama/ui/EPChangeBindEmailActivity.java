/*
 * Runs a two-phase email rebinding for the signed-in user. Tapping send validates both addresses,
 * snapshots the new address into new_mail, and chains two POSTs: verifyCurrentEmail checks the old
 * address, then sendCodeToEmail mails a code to the new one. On success the second reply's token
 * goes into confirmToken and a 60-second countdown starts. Tapping OK posts the typed code with
 * confirmToken as the Authorization header; only on a zero code does bindEmail run, after which
 * the local user record and input session take the new address and the activity returns it to its
 * caller. Every reply handler treats HTTP 401 as a forced logout.
 */
package com.brinovio.eapilpanorama.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import com.brinovio.eapilpanorama.dao.ConfirmEmailCodeDao;
import com.brinovio.eapilpanorama.dao.EPCurrentVerifyDao;
import com.brinovio.eapilpanorama.dao.MailVertifyDao;
import com.brinovio.eapilpanorama.dao.ResultTypeDao;
import com.brinovio.eapilpanorama.dao.UserInfoDao;
import com.brinovio.eapilpanorama.dao.VertifyCodeDao;
import com.brinovio.eapilpanorama.utility.EPCommonMethod;
import com.brinovio.eapilpanorama.utility.EPUtilsClass;
import com.brinovio.eapilpanorama.utility.SendCountDownTimer;
import com.brinovio.eapilpanorama.utility.ShowToast;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.brinovio.master.BrinovioActivity;
import org.brinovio.master.annotation.view.ViewInject;
import org.brinovio.master.http.BrinovioGsonRequest;
import org.brinovio.master.http.BrinovioUIDataListener;

public class EPChangeBindEmailActivity extends BrinovioActivity {
    /**
     * The views whose ViewInject carries click = "onClick" are the same three whose ids are
     * handled in onClick's switch.
     */
    @ViewInject(click = "onClick", id = R.id.ep_lr_nav_local_back)
    private RelativeLayout img_back;
    @ViewInject(click = "onClick", id = R.id.ep_btn_changge_bind_mail_ok)
    private Button btn_ok;
    @ViewInject(id = R.id.ep_btn_nav_share)
    private ImageButton imgbtn_share;
    @ViewInject(id = R.id.ep_local_nav_title)
    private TextView tx_title;
    @ViewInject(id = R.id.ep_edit_first_mail)
    private EPClearEditText edit_first_mail;
    @ViewInject(id = R.id.ep_edit_new_mail)
    private EPClearEditText edit_new_mail;
    @ViewInject(click = "onClick", id = R.id.ep_btn_new_mail_vertify_send)
    private Button btn_send_vertify;
    @ViewInject(id = R.id.ep_new_mail_vertify_code)
    private EPClearEditText edit_vertify;
    @ViewInject(id = R.id.epl_loading_mail)
    private RelativeLayout animateView;
    @ViewInject(id = R.id.ep_tx_change_main_last_send_time)
    private TextView tx_send_time;

    /**
     * Set only in sendVertify, so the code request, the bindEmail body, the stored user record and
     * the result intent all use the address typed at send time, not whatever the new-mail field
     * holds when OK is tapped.
     */
    private String new_mail;
    /**
     * Each flag holds the latest getIsSuccess result: isCurrentEmailVerified from the old-address
     * check, isSuccess from the code confirmation.
     */
    private boolean isCurrentEmailVerified = false, isSuccess;
    public static final int CHANGE_BIND_MAILE_SUCCESS = 1;
    private MailVertifyDao mailVertifyDao;
    private SendCountDownTimer timer;
    private VertifyCodeDao vertifyCurrentEmailDao;
    private ConfirmEmailCodeDao confirmEmailCodeDao;
    private EPCurrentVerifyDao vertifyCurrentEmail;
    /**
     * Null until a sendCodeToEmail reply with code 0; confirmVertify refuses to post without it.
     */
    private String confirmToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epchange_bind_email);
        imgbtn_share.setVisibility(View.GONE);
        tx_title.setText(R.string.change_bing_mail);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer exists only after a code was sent; cancelling it stops further ticks from
        // touching tx_send_time and the send button once the activity is gone.
        if (timer != null) {
            timer.cancel();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ep_lr_nav_local_back:
                finish();
                break;
            case R.id.ep_btn_new_mail_vertify_send:
                // Checks run in order and only the first failure shows a toast: an empty or
                // malformed old address shows ep_old_mail_error; sendVertify runs only when both
                // addresses pass.
                if (edit_first_mail.getText().toString().trim().length() == 0) {
                    ShowToast.makeTextAnim(EPChangeBindEmailActivity.this, R.string.ep_old_mail_error, 2000, R.style.anim_view, R.drawable.ep_shape_toast__bg);
                } else if (!EPCommonMethod.checkEmail(edit_first_mail.getText().toString().trim())) {
                    ShowToast.makeTextAnim(EPChangeBindEmailActivity.this, R.string.ep_old_mail_error, 2000, R.style.anim_view, R.drawable.ep_shape_toast__bg);
                } else if (edit_first_mail.getText().toString().trim().length() == 0) {
                    ShowToast.makeTextAnim(EPChangeBindEmailActivity.this, R.string.mail_error, 2000, R.style.anim_view, R.drawable.ep_shape_toast__bg);
                } else if (!EPCommonMethod.checkEmail(edit_new_mail.getText().toString().trim())) {
                    ShowToast.makeTextAnim(EPChangeBindEmailActivity.this, R.string.mail_error, 2000, R.style.anim_view, R.drawable.ep_shape_toast__bg);
                } else {
                    this.sendVertify();
                }
                break;
            case R.id.ep_btn_changge_bind_mail_ok:
                // Confirmation is not gated on the send step's flags here; confirmVertify instead
                // depends on confirmToken having been set.
                this.confirmVertify();
                break;
            default:
                break;
        }
    }

    /**
     * Validates in a fixed order, emptiness of either address, then the code, then the old and new
     * address formats, so a form with an empty new address and no code reports mail_error rather
     * than the code error.
     */
    private void confirmVertify() {
        if (edit_first_mail.getText().toString().trim().isEmpty() || edit_new_mail.getText().toString().trim().isEmpty()) {
            ShowToast.makeTextAnim(EPChangeBindEmailActivity.this, R.string.mail_error, 2000, R.style.anim_view, R.drawable.ep_shape_toast__bg);
        } else if (edit_vertify.getText().toString().trim().isEmpty()) {
            ShowToast.makeTextAnim(EPChangeBindEmailActivity.this, R.string.ep_confirm_code_error, 2000, R.style.anim_view, R.drawable.ep_shape_toast__bg);
        } else if (!EPCommonMethod.checkEmail(edit_first_mail.getText().toString().trim())) {
            ShowToast.makeTextAnim(EPChangeBindEmailActivity.this, R.string.ep_orgin_email_format_error, 2000, R.style.anim_view, R.drawable.ep_shape_toast__bg);
        } else if (!EPCommonMethod.checkEmail(edit_new_mail.getText().toString().trim())) {
            ShowToast.makeTextAnim(EPChangeBindEmailActivity.this, R.string.ep_new_email_format_error, 2000, R.style.anim_view, R.drawable.ep_shape_toast__bg);
        } else {
            // The loading overlay is shown before the request; ConfirmEmailVertifyListener hides
            // it on both its success and its error path.
            animateView.setVisibility(View.VISIBLE);
            String vertify = edit_vertify.getText().toString().trim();
            if (vertify.isEmpty()) {
                return;
            }
            // The typed code is wrapped in a VertifyCodeDao and serialised to JSON to form the
            // POST body.
            vertifyCurrentEmailDao = new VertifyCodeDao();
            vertifyCurrentEmailDao.setVerifycode(vertify);
            String jsonStr = EPUtilsClass.ObjectToJson(vertifyCurrentEmailDao);
            if (confirmToken != null) {
                Map<String, String> tokenvertify = new HashMap<String, String>();
                // The token from the earlier code-send reply is the Authorization value here,
                // unlike the other three requests, which use getEncodeToken.
                tokenvertify.put("Authorization", confirmToken);
                BrinovioGsonRequest<ResultTypeDao> request = new BrinovioGsonRequest<ResultTypeDao>(Request.Method.POST, "https://api.service.example:8800/user/confirmEmailcode",
                        jsonStr, ResultTypeDao.class, new ConfirmEmailVertifyListener(), tokenvertify);
                EPApplication.getInstance().getRequestQueue().add(request);
            } else {
                // No token means no code was successfully sent in this activity's lifetime, so the
                // code is reported as wrong and the overlay hidden again.
                ShowToast.makeTextAnim(EPChangeBindEmailActivity.this, R.string.ep_confirm_code_error, Toast.LENGTH_SHORT, R.style.anim_view, R.drawable.ep_shape_toast__bg);
                animateView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives the code-confirmation reply and starts the actual rebinding only when the server
     * accepts the code.
     */
    private class ConfirmEmailVertifyListener implements BrinovioUIDataListener<ResultTypeDao> {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            animateView.setVisibility(View.GONE);
            // A null networkResponse covers Volley failures with no HTTP reply, such as timeouts;
            // only an explicit 401 logs the user out, and anything else shows the network error
            // toast.
            if (volleyError != null && volleyError.networkResponse != null
                    && volleyError.networkResponse.statusCode == 401) {
                EPUtilsClass.forceToLogout();
            } else {
                ShowToast.makeTextAnim(EPChangeBindEmailActivity.this, R.string.ep_tx_error_network, 2000, R.style.anim_view, R.drawable.ep_shape_toast__bg);
            }
        }

        @Override
        public void onResponse(ResultTypeDao resultTypeDao) {
            animateView.setVisibility(View.GONE);
            int code = resultTypeDao.getCode();
            // Only code 0 counts as accepted; any other code, for example a wrong or expired code,
            // shows ep_mail_vertify_error and leaves the form as it is.
            isSuccess = getIsSuccess(code);
            if (isSuccess) {
                changBindEmail();
            } else {
                ShowToast.makeTextAnim(EPChangeBindEmailActivity.this, R.string.ep_mail_vertify_error, 2000, R.style.anim_view, R.drawable.ep_shape_toast__bg);
            }
        }
    }

    // 修改邮箱
    private void changBindEmail() {
        // The body pairs the old address as currently typed with new_mail as captured when the
        // code was sent, under the same "change" command used when requesting the code.
        confirmEmailCodeDao = new ConfirmEmailCodeDao();
        confirmEmailCodeDao.setCmd("change");
        confirmEmailCodeDao.setCurrentEmail(edit_first_mail.getText().toString().trim());
        confirmEmailCodeDao.setNewEmail(new_mail);
        String confirmEmailcodeJson = EPUtilsClass.ObjectToJson(confirmEmailCodeDao);
        Map<String, String> token = new HashMap<String, String>();
        try {
            token.put("Authorization", EPUtilsClass.getEncodeToken());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        BrinovioGsonRequest<ResultTypeDao> request = new BrinovioGsonRequest<ResultTypeDao>(Request.Method.POST, "https://api.service.example:8800/user/bindEmail",
                confirmEmailcodeJson, ResultTypeDao.class, new ChangeBindMailListener(), token);
        EPApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Handles the bindEmail reply; on success it persists the change locally before closing the
     * screen.
     */
    private class ChangeBindMailListener implements BrinovioUIDataListener<ResultTypeDao> {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            animateView.setVisibility(View.GONE);
            if (volleyError != null && volleyError.networkResponse != null
                    && volleyError.networkResponse.statusCode == 401) {
                EPUtilsClass.forceToLogout();
            } else {
                ShowToast.makeTextAnim(EPChangeBindEmailActivity.this, R.string.ep_tx_error_network, 2000, R.style.anim_view, R.drawable.ep_shape_toast__bg);
            }
        }

        @Override
        public void onResponse(ResultTypeDao resultTypeDao) {
            animateView.setVisibility(View.GONE);
            int code = resultTypeDao.getCode();
            // Only code 0 commits the change; any other code shows change_failed and keeps the
            // activity open so the user can retry.
            if (code == 0) {
                ShowToast.makeTextAnim(EPChangeBindEmailActivity.this, R.string.change_success, 2000, R.style.anim_view, R.drawable.ep_shape_toast_green_bg);
                // Takes the first stored UserInfoDao as the current user; with no stored row,
                // get(0) throws IndexOutOfBoundsException.
                UserInfoDao userInfoDao = EPUtilsClass.getDb().findAll(UserInfoDao.class).get(0);
                userInfoDao.setEmail(new_mail);
                EPUtilsClass.getDb().update(userInfoDao);
                EPUtilsClass.getDb().save(userInfoDao);
                // The input session is moved to the new address alongside the database record.
                EPUtilsClass.setInputSession(new_mail);
                Intent intent = new Intent();
                intent.putExtra("email", new_mail);
                // The caller receives RESULT_OK with the new address in the "email" extra; on
                // failure no result is set before the activity closes.
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                ShowToast.makeTextAnim(EPChangeBindEmailActivity.this, R.string.change_failed, 2000, R.style.anim_view, R.drawable.ep_shape_toast__bg);
            }
        }
    }


    /**
     * Snapshots the new address before any network call, so later edits to the new-mail field do
     * not change what is bound.
     */
    private void sendVertify() {
        String first_mail = edit_first_mail.getText().toString().trim();
        new_mail = edit_new_mail.getText().toString().trim();
        vertifyCurrentEmail(first_mail);
    }

    //验证当前原始邮箱
    private void vertifyCurrentEmail(String first_mail) {
        // First request of the send chain; its listener issues the code-send request only if the
        // server accepts the old address.
        vertifyCurrentEmail = new EPCurrentVerifyDao();
        vertifyCurrentEmail.setCurrentEmail(first_mail);
        String jsonStr = EPUtilsClass.ObjectToJson(vertifyCurrentEmail);
        Map<String, String> token = new HashMap<String, String>();
        try {
            token.put("Authorization", EPUtilsClass.getEncodeToken());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        BrinovioGsonRequest<ResultTypeDao> request = new BrinovioGsonRequest<ResultTypeDao>(Request.Method.POST, "https://api.service.example:8800/user/verifyCurrentEmail",
                jsonStr, ResultTypeDao.class, new VertifyMaileListener(), token);
        EPApplication.getInstance().getRequestQueue().add(request);
    }

    // 输入的当前邮箱是否正确
    class VertifyMaileListener implements BrinovioUIDataListener<ResultTypeDao> {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // Non-401 failures report the old address as wrong rather than showing a network
            // error.
            if (volleyError != null && volleyError.networkResponse != null
                    && volleyError.networkResponse.statusCode == 401) {
                EPUtilsClass.forceToLogout();
            } else {
                animateView.setVisibility(View.GONE);
                ShowToast.makeTextAnim(EPChangeBindEmailActivity.this, R.string.first_maile_error, 2000, R.style.anim_view, R.drawable.ep_shape_toast__bg);
            }
        }

        @Override
        public void onResponse(ResultTypeDao resultTypeDao) {
            animateView.setVisibility(View.GONE);
            int code = resultTypeDao.getCode();
            isCurrentEmailVerified = getIsSuccess(code);
            if (isCurrentEmailVerified) {
                mailVertifyDao = new MailVertifyDao();
                // The "change" command is repeated in the bindEmail body, so both requests
                // describe the same operation.
                mailVertifyDao.setCmd("change");
                mailVertifyDao.setEmail(new_mail);
                String language = null;
                // The country string is checked first: any locale whose country string contains
                // "CN" yields "zh" before the language string is consulted; a language matching
                // none of "en" or "ja" leaves language null, and null is what gets sent.
                if (EPCommonMethod.getlanguageCountry(EPChangeBindEmailActivity.this).contains("CN")) {
                    language = "zh";
                } else if (EPCommonMethod.getlanguage(EPChangeBindEmailActivity.this).contains("en")) {
                    language = "en";
                } else if (EPCommonMethod.getlanguage(EPChangeBindEmailActivity.this).contains("ja")) {
                    language = "ja";
                }

                mailVertifyDao.setLanguage(language);

                String jsonStr = EPUtilsClass.ObjectToJson(mailVertifyDao);
                Map<String, String> token = new HashMap<String, String>();
                try {
                    token.put("Authorization", EPUtilsClass.getEncodeToken());
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
                // The reply is parsed as ConfirmEmailCodeDao rather than ResultTypeDao because it
                // also carries the token needed for the confirmation step.
                BrinovioGsonRequest<ConfirmEmailCodeDao> request = new BrinovioGsonRequest<ConfirmEmailCodeDao>(Request.Method.POST, "https://api.service.example:8800/user/sendCodeToEmail",
                        jsonStr, ConfirmEmailCodeDao.class, new SendVertifyLinstener(), token);
                EPApplication.getInstance().getRequestQueue().add(request);

            } else {
                ShowToast.makeTextAnim(EPChangeBindEmailActivity.this, R.string.first_maile_error, 2000, R.style.anim_view, R.drawable.ep_shape_toast__bg);
            }
        }
    }

    /**
     * Handles the code-send reply: on success it stores the confirmation token and swaps the send
     * button for a countdown.
     */
    private class SendVertifyLinstener implements BrinovioUIDataListener<ConfirmEmailCodeDao> {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            animateView.setVisibility(View.GONE);
            // Makes the send button tappable again so the user can retry after a failed request.
            btn_send_vertify.setClickable(true);
            if (volleyError != null && volleyError.networkResponse != null
                    && volleyError.networkResponse.statusCode == 401) {
                EPUtilsClass.forceToLogout();
            } else {
                ShowToast.makeTextAnim(EPChangeBindEmailActivity.this, R.string.ep_tx_error_network, 2000, R.style.anim_view, R.drawable.ep_shape_toast__bg);
            }
        }

        @Override
        public void onResponse(ConfirmEmailCodeDao confirmEmailCodeDao) {
            animateView.setVisibility(View.GONE);
            int code = confirmEmailCodeDao.getCode();
            if (code == 0) {
                // Overwrites any token from an earlier send, so only the most recent code's token
                // is posted at confirmation.
                confirmToken = confirmEmailCodeDao.getToken();
                btn_send_vertify.setVisibility(View.GONE);
                tx_send_time.setVisibility(View.VISIBLE);
                // Cancelling any running timer first keeps two countdowns from updating
                // tx_send_time at once when a second send succeeds.
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                // Runs for 60000 ms with a tick every 1000 ms, giving 60 ticks that drive
                // tx_send_time and btn_send_vertify.
                timer = new SendCountDownTimer(60000, 1000,
                        tx_send_time, btn_send_vertify, getResources().getString(R.string.ep_time_last));
                timer.start();
            } else if (code == 100027) {
                // 新邮箱已经注册
                ShowToast.makeTextAnim(EPChangeBindEmailActivity.this, R.string.ep_new_email_has_register, 2000, R.style.anim_view, R.drawable.ep_shape_toast__bg);
            } else {
                // Any code other than 0 or 100027 shows the generic send-failure toast, and the
                // send button stays visible.
                ShowToast.makeTextAnim(EPChangeBindEmailActivity.this, R.string.ep_confirm_send_code_error, 2000, R.style.anim_view, R.drawable.ep_shape_toast__bg);
            }
        }
    }

    /**
     * Code 0 is the only success value; every other code, including negative ones, maps to false.
     */
    private boolean getIsSuccess(int code) {
        return code == 0;
    }


}
