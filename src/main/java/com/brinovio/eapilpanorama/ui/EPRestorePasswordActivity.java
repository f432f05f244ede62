/*
 * Runs password recovery in two network steps. The send button posts the typed email to the
 * send-reset-code endpoint and, on success, swaps itself for a 60-second countdown. The next
 * button posts the email and the typed code to the verify endpoint. A successful check stores the
 * returned token in the static EPUtilsClass.vertify_token and opens EPEditPasswordActivity. Both
 * requests go through the application-wide Volley queue and report every outcome through the one
 * toast helper. The email field is read again at verification time, so editing it after sending
 * changes which address is verified.
 */
package com.brinovio.eapilpanorama.ui;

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
import com.brinovio.eapilpanorama.dao.MailVertifyDao;
import com.brinovio.eapilpanorama.dao.ResultTypeDao;
import com.brinovio.eapilpanorama.dao.VertifyCodeDao;
import com.brinovio.eapilpanorama.utility.EPUtilsClass;
import com.brinovio.eapilpanorama.utility.SendCountDownTimer;
import com.brinovio.eapilpanorama.utility.ShowToast;
import com.brinovio.eapilpanorama.utility.utils.EPNoFastClickUtils;

import org.brinovio.master.BrinovioActivity;
import org.brinovio.master.annotation.view.ViewInject;
import org.brinovio.master.http.BrinovioGsonRequest;
import org.brinovio.master.http.BrinovioUIDataListener;

/**
 * 找回密码: 向账号绑定的邮箱发送验证码, 验证通过后保存重置 token (EPUtilsClass.vertify_token), 进入设置新密码
 */
public class EPRestorePasswordActivity extends BrinovioActivity {
    @ViewInject(click = "onClick", id = R.id.ep_lr_nav_local_back)
    private RelativeLayout lr_back;
    @ViewInject(id = R.id.ep_local_nav_title)
    private TextView tx_title;
    @ViewInject(id = R.id.ep_btn_nav_share)
    private ImageButton btn_share;
    @ViewInject(id = R.id.ep_edit_restore_email)
    private EPClearEditText et_email;
    @ViewInject(id = R.id.ep_edit_restore_code)
    private EPClearEditText et_code;
    @ViewInject(click = "onClick", id = R.id.ep_btn_restore_send)
    private Button btn_send;
    @ViewInject(id = R.id.ep_tx_restore_send_time)
    private TextView tx_send_time;
    @ViewInject(click = "onClick", id = R.id.ep_btn_restore_next)
    private Button btn_next;

    /**
     * Stays null until the first successful send, and is kept so that onDestroy can cancel a
     * countdown still running when the screen closes.
     */
    private SendCountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ep_activity_restore_password);
        tx_title.setText(R.string.ep_tx_restore_password);
        // The navigation bar's share button has no click handler on this screen, so it is hidden.
        btn_share.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer only exists after a successful send, hence the null check.
        if (timer != null) {
            timer.cancel();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ep_lr_nav_local_back:
                finish();
                break;
            case R.id.ep_btn_restore_send:
                // When isFastClick reports a repeated tap, nothing happens at all, not even the
                // empty-email toast. Only emptiness is checked here; the address format is left to
                // the server.
                if (!EPNoFastClickUtils.isFastClick()) {
                    if (et_email.getText().toString().trim().isEmpty()) {
                        toast(R.string.ep_tx_restore_account_hint);
                    } else {
                        sendResetCode();
                    }
                }
                break;
            case R.id.ep_btn_restore_next:
                String code = et_code.getText().toString().trim();
                // Only length is checked locally: an empty code or one longer than six characters
                // is rejected, while "12345" or "abc" still go to the server.
                if (code.isEmpty() || code.length() > 6) {
                    toast(R.string.ep_confirm_code_error);
                } else {
                    verifyResetCode(code);
                }
                break;
        }
    }

    private void sendResetCode() {
        MailVertifyDao mailDao = new MailVertifyDao();
        mailDao.setEmail(et_email.getText().toString().trim());
        // Clicks stay disabled while the request is in flight so a second send cannot be queued;
        // both callbacks re-enable the button, so any response or network failure restores it.
        btn_send.setClickable(false);
        BrinovioGsonRequest<ResultTypeDao> request = new BrinovioGsonRequest<ResultTypeDao>(Request.Method.POST,
                "https://public.service.example:8800/user/sendResetCode", EPUtilsClass.ObjectToJson(mailDao), ResultTypeDao.class,
                new BrinovioUIDataListener<ResultTypeDao>() {
                    @Override
                    public void onResponse(ResultTypeDao response) {
                        btn_send.setClickable(true);
                        // Code 0 means success. The button is hidden and the countdown text shown
                        // for 60 000 ms in 1 000 ms ticks. Code 100029 shows the no-such-email
                        // message, and every other code shows the generic send-failed message.
                        if (response.getCode() == 0) {
                            toast(R.string.ep_confirm_send_code_success);
                            btn_send.setVisibility(View.GONE);
                            tx_send_time.setVisibility(View.VISIBLE);
                            timer = new SendCountDownTimer(60 * 1000, 1000, tx_send_time, btn_send, getString(R.string.ep_time_last));
                            timer.start();
                        } else if (response.getCode() == 100029) {
                            toast(R.string.ep_tx_no_such_email);
                        } else {
                            toast(R.string.ep_confirm_send_code_error);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        btn_send.setClickable(true);
                        toast(R.string.ep_tx_error_network);
                    }
                }, null);
        EPApplication.getInstance().getRequestQueue().add(request);
    }

    private void verifyResetCode(String code) {
        VertifyCodeDao codeDao = new VertifyCodeDao();
        codeDao.setEmail(et_email.getText().toString().trim());
        codeDao.setVerifycode(code);
        BrinovioGsonRequest<ConfirmEmailCodeDao> request = new BrinovioGsonRequest<ConfirmEmailCodeDao>(Request.Method.POST,
                "https://public.service.example:8800/user/verifyResetCode", EPUtilsClass.ObjectToJson(codeDao), ConfirmEmailCodeDao.class,
                new BrinovioUIDataListener<ConfirmEmailCodeDao>() {
                    @Override
                    public void onResponse(ConfirmEmailCodeDao response) {
                        if (response.getCode() == 0) {
                            // The token is not put in the Intent, so anything that needs it must
                            // read this static field, where it remains after this screen closes.
                            EPUtilsClass.vertify_token = response.getToken();
                            startActivity(new Intent(EPRestorePasswordActivity.this, EPEditPasswordActivity.class));
                        } else if (response.getCode() == 100029) {
                            toast(R.string.ep_tx_no_such_email);
                        } else {
                            toast(R.string.ep_mail_vertify_error);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The typed code is left in place, so the user can simply tap next again.
                        toast(R.string.ep_tx_error_network);
                    }
                }, null);
        EPApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Every message on this screen uses the same animation style and the default toast background.
     */
    private void toast(int textRes) {
        ShowToast.makeTextAnim(this, textRes, Toast.LENGTH_SHORT, R.style.anim_view, R.drawable.ep_shape_toast__bg);
    }
}
