/*
 * Lets the user set a new password by entering it twice and sending it to the server. A tap on the
 * send button runs onSendClick, which validates both fields locally. If they pass, it shows a
 * blocking loading dialog, disables the button and calls sendResetAccount, which hashes the
 * password into JSON for resetPassword. The POST result arrives in ResponseListener, which always
 * hides the dialog. On success it closes this screen and EPRestorePasswordActivity; on failure it
 * re-enables the button.
 */
package com.brinovio.eapilpanorama.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.component.EPClearEditText;
import com.brinovio.eapilpanorama.core.EPApplication;
import com.brinovio.eapilpanorama.dao.PasswordDao;
import com.brinovio.eapilpanorama.dao.ResultTypeDao;
import com.brinovio.eapilpanorama.utility.EPCommonMethod;
import com.brinovio.eapilpanorama.utility.EPUtilsClass;
import com.brinovio.eapilpanorama.utility.ShowToast;
import com.brinovio.eapilpanorama.utility.dialog.EPDeviceLoadingDialog;
import com.brinovio.eapilpanorama.utility.utils.EPNavHelpUtils;
import com.brinovio.eapilpanorama.utility.utils.EPNoFastClickUtils;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.brinovio.master.BrinovioActivity;
import org.brinovio.master.BrinovioUtilsClass;
import org.brinovio.master.annotation.view.ViewInject;
import org.brinovio.master.core.EPActivityManager;
import org.brinovio.master.http.BrinovioGsonRequest;
import org.brinovio.master.http.BrinovioUIDataListener;

public class EPEditPasswordActivity extends BrinovioActivity implements View.OnClickListener{

    @ViewInject(id= R.id.ep_lr_user_info_back)
    private RelativeLayout ep_lr_nav_back;
    @ViewInject(id=R.id.ep_btn_reset_account)
    private Button ep_btn_reset_send;
    @ViewInject(id=R.id.ep_edit_password_number)
    private EPClearEditText ep_password_first;
    @ViewInject(id=R.id.ep_edit_password_number_again)
    private EPClearEditText ep_password_second;
    @ViewInject(id=R.id.ep_img_first_passwoed_see)
    private ImageView img_first_see;
    @ViewInject(id=R.id.ep_img_again_passwoed_see)
    private ImageView img_secend_see;
    /**
     * Created lazily on the first showLoading call and reused for later sends; stays null if
     * nothing was ever sent, which hideLoading allows for.
     */
    private EPDeviceLoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ep_activity_send_password);
        EPNavHelpUtils.initState(this);
        ep_btn_reset_send.setOnClickListener(this);
        ep_lr_nav_back.setOnClickListener(this);
        img_first_see.setOnClickListener(this);
        img_secend_see.setOnClickListener(this);
        // Each field gets a fresh filter array, replacing any filters the layout set on it.
        ep_password_first.setFilters(new InputFilter[]{EPCommonMethod.addFilter()});
        ep_password_second.setFilters(new InputFilter[]{EPCommonMethod.addFilter()});
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ep_img_again_passwoed_see:
                EPCommonMethod.getPasswordVisiliblty(ep_password_second);
                break;
            case R.id.ep_btn_reset_account:
                // Repeated taps in quick succession are dropped, so one tap sends at most one
                // request even before the button is disabled below.
                if(!EPNoFastClickUtils.isFastClick()) {
                    onSendClick();
                }
                break;
            case R.id.ep_img_first_passwoed_see:
                EPCommonMethod.getPasswordVisiliblty(ep_password_first);
                break;
            case R.id.ep_lr_user_info_back:
                finish();
                break;
        }
    }

    private void onSendClick() {
       String firstEdit =  ep_password_first.getText().toString().trim();
        String secondEdit =  ep_password_second.getText().toString().trim();
        // Both trimmed values must be 8 to 16 characters inclusive: "abc12345" (8) passes, while 7
        // or 17 characters fall to the over-length toast at the else branch.
        if(firstEdit.length() <= 16 && secondEdit.length() <= 16 && firstEdit.length() >= 8 && secondEdit.length() >= 8) {
            if(!firstEdit.equals(secondEdit)){
                ShowToast.makeTextAnim(getApplicationContext(), R.string.ep_pwd_not_same, Toast.LENGTH_SHORT, R.style.anim_view, R.drawable.ep_shape_toast__bg);
            }else {
                // The checks run in this order and only the first failing rule's toast is shown. A
                // request is sent only when all of them pass.
                if(EPCommonMethod.checkPwdAllNumic(firstEdit) || EPCommonMethod.checkPwdAllNumic(secondEdit)){
                    ShowToast.makeTextAnim(getApplicationContext(), R.string.ep_tx_pwd_no_number, Toast.LENGTH_SHORT, R.style.anim_view, R.drawable.ep_shape_toast__bg);
                }else if(EPCommonMethod.isLetter(firstEdit) || EPCommonMethod.isLetter(secondEdit)){
                    ShowToast.makeTextAnim(getApplicationContext(), R.string.ep_tx_pwd_no_letter, Toast.LENGTH_SHORT, R.style.anim_view, R.drawable.ep_shape_toast__bg);
                }else if(!EPCommonMethod.checkPwdSure(firstEdit)){
                    ShowToast.makeTextAnim(getApplicationContext(), R.string.ep_tx_pwd_illegal, Toast.LENGTH_SHORT, R.style.anim_view, R.drawable.ep_shape_toast__bg);
                }else {
                    // The button stays unclickable until the server answers or hashing fails;
                    // every path that does not finish the activity sets it clickable again.
                    showLoading();
                    ep_btn_reset_send.setClickable(false);
                    sendResetAccount();
                }
            }
        }else {
            ShowToast.makeTextAnim(getApplicationContext(), R.string.ep_tx_pwd_over_length, Toast.LENGTH_SHORT, R.style.anim_view, R.drawable.ep_shape_toast__bg);
        }
    }

    private void sendResetAccount() {
        // Reads the first field again instead of taking a parameter; after onSendClick it equals
        // the second field, so either one would do.
        String firstEdit =  ep_password_first.getText().toString().trim();
        try {
            PasswordDao pwdDao = new PasswordDao();
            // Only the BrinovioUtilsClass.getMD5 digest of the trimmed text goes into PasswordDao;
            // the plain text is not serialized.
            pwdDao.setPassword(BrinovioUtilsClass.getMD5(firstEdit.trim()));
            String passwordJson = EPUtilsClass.ObjectToJson(pwdDao);
            resetPassword(passwordJson);
        } catch (NoSuchAlgorithmException e) {
            // No request was queued, so the dialog and button must be restored here or the screen
            // would stay blocked.
            hideLoading();
            ep_btn_reset_send.setClickable(true);
        }
    }

    private void resetPassword(String jsonStr) {
        Map<String,String> headMap = new HashMap<>();
        // The token is read from the static EPUtilsClass.vertify_token at send time, so it must
        // already be set by an earlier step.
        headMap.put("Authorization", EPUtilsClass.vertify_token);
        BrinovioGsonRequest<ResultTypeDao> request = new BrinovioGsonRequest<ResultTypeDao>(Request.Method.POST, "https://public.service.example:8800/user/verifyresetpasswd", jsonStr, ResultTypeDao.class,new ResponseListener(),headMap);
        // Queued on the application-wide Volley queue; the answer comes back through
        // ResponseListener, not as a return value.
        EPApplication.getInstance().getRequestQueue().add(request);
    }

    /********************************************** 网络请求 ***********************************************************************/

    private class ResponseListener implements BrinovioUIDataListener<ResultTypeDao>{
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            hideLoading();
            ep_btn_reset_send.setClickable(true);
            // A 401 status forces a logout; any other failure, including one with no network
            // response, shows the network error toast with a 2000 ms duration.
            if(volleyError != null && volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 401){
                EPUtilsClass.forceToLogout();
            }else {
                ShowToast.makeTextAnim(EPEditPasswordActivity.this, R.string.ep_tx_error_network, 2000, R.style.anim_view, R.drawable.ep_shape_toast__bg);
            }
        }

        @Override
        public void onResponse(ResultTypeDao resultTypeDao) {
            // A code of 0 counts as success; any other value is treated as a rejected reset.
            int code = resultTypeDao.getCode();
            if(code == 0){
                ShowToast.makeTextAnim(EPEditPasswordActivity.this, R.string.ep_reset_success, Toast.LENGTH_SHORT, R.style.anim_view, R.drawable.ep_shape_toast_green_bg);
                // Removes the earlier restore-password screen as well, so a successful reset does
                // not return the user to that flow.
                EPActivityManager.getActivityManager().popActivityByClass(EPRestorePasswordActivity.class);
                finish();
            }else {
                ShowToast.makeTextAnim(EPEditPasswordActivity.this, R.string.ep_confirm_error, Toast.LENGTH_SHORT, R.style.anim_view, R.drawable.ep_shape_toast__bg);
                ep_btn_reset_send.setClickable(true);
            }
            // Runs for both outcomes after the toast, so the dialog is dismissed even when the
            // activity is finishing.
            hideLoading();
        }
    }

    /********************************************** 对话框 ***********************************************************************/

    private void showLoading(){
        if(loadingDialog  == null){
            loadingDialog = new EPDeviceLoadingDialog(this);
            // The dialog cannot be dismissed by back or an outside touch, so the cancel listener
            // below only runs if cancel is triggered in code.
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
        }
        // Skipping show while the activity is finishing avoids attaching a dialog to a window that
        // is going away; the isShowing check keeps repeated calls harmless.
        if(!loadingDialog.isShowing() && !isFinishing()){
            loadingDialog.show();
        }
    }
    private void hideLoading(){
        // Guards both a dialog that was never created and one already dismissed, so error paths
        // may call this unconditionally.
        if(loadingDialog != null && loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }

}
