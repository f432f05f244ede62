/*
 * Shows a QR code bitmap handed over by the caller and waits for local broadcasts about the
 * device. intentTo stores the bitmap in a static field and puts only the device type in the
 * intent. onCreate reads that type and builds the action filter. onResume registers the receiver,
 * raises brightness and shows the bitmap, and onPause unregisters it, so broadcasts are handled
 * only while the screen is in front. A broadcast either shows a bound or unknown dialog, whose
 * confirm returns to the choose-device screen and whose cancel finishes this screen, or, for state
 * 0, opens the naming screen with the reported uuid.
 */
package com.brinovio.eapilpanorama.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.utility.EPChangeLightHelper;
import com.brinovio.eapilpanorama.utility.EPCommonMethod;
import com.brinovio.eapilpanorama.utility.EPConstantValue;
import com.brinovio.eapilpanorama.utility.dialog.EPDeviceHasBindedDialog;
import com.brinovio.eapilpanorama.utility.utils.EPNavHelpUtils;

import org.brinovio.master.BrinovioActivity;
import org.brinovio.master.annotation.view.ViewInject;

/**
 * 扫描二维码界面
 */

public class EPAddDevQRActivity extends BrinovioActivity implements EPDeviceHasBindedDialog.ConfirmClickListener {


    /**
     * Both the left and the right layout route to OnCancelClick, which finishes the screen. The
     * right one is hidden in onCreate, so only the left one can be tapped.
     */
    @ViewInject(click = "OnCancelClick", id = R.id.ep_lr_qr_left)
    RelativeLayout btn_back;
    @ViewInject(click = "OnCancelClick", id = R.id.ep_lr_qr_right)
    RelativeLayout btn_cancel;
    /**
     * The next button, the help text and the checkbox all share OnQRClick, which tells them apart
     * by view id.
     */
    @ViewInject(click = "OnQRClick", id = R.id.ep_btn_qr_next)
    Button btn_qr_waiting;
    @ViewInject(click = "OnQRClick",id = R.id.ep_not_notice)
    TextView tx_not_notice;
    @ViewInject(click = "OnQRClick",id = R.id.ep_chk_notice)
    CheckBox chk_notice;
    @ViewInject(id = R.id.ep_img_scan_code)
    ImageView img_qr_code;
    @ViewInject(id = R.id.ep_tx_chodev_middle)
    TextView tx_middle_title;
    /**
     * Read from the "devType" extra in onCreate and forwarded unchanged to the waiting screen. It
     * is null if the extra was never set.
     */
    private String deviceType;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Built once in onCreate and reused for every registration in onResume.
     */
    private IntentFilter intentFilter;
    /**
     * Set true only by onRequestPermissionsResult, for request code 5 with the first result
     * granted. requestWriteSetting reads it to decide whether to ask for the setting permission
     * first.
     */
    private boolean hasRight = false;
    /**
     * Static because the bitmap travels outside the intent. newIntent sets it before the activity
     * starts, and onResume reads it, so a later intentTo call replaces the image every instance
     * shows.
     */
    private static Bitmap qrBitmap;
    /**
     * Created on the first matching broadcast and then reused, so repeated broadcasts re-show the
     * same dialog instead of stacking new ones.
     */
    private EPDeviceHasBindedDialog bindedDialog;
    private EPDeviceHasBindedDialog unknownDialog;


    /**
     * Puts the device type in the "devType" extra but parks the bitmap in the static qrBitmap
     * field, which onResume later reads.
     */
    private static Intent newIntent(Context context, Bitmap bitmap, String deviceType) {
        Intent intent = new Intent(context, EPAddDevQRActivity.class);
        intent.putExtra("devType", deviceType);
        qrBitmap = bitmap;
        return intent;
    }

    public static void intentTo(Context context, Bitmap bitmap, String deviceType) {
        context.startActivity(newIntent(context, bitmap, deviceType));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume. While paused, the receiver is not registered,
        // so broadcasts sent then are not seen by this screen.
        localBroadcastManager.unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ep_activity_qr_scan);
        EPNavHelpUtils.initState(this);
        deviceType = getIntent().getStringExtra("devType");
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        intentFilter = new IntentFilter();
        // These strings must match the equals checks in the receiver. An action added here without
        // a matching branch there is delivered but ignored.
        intentFilter.addAction("EP_MESSAGE_DEVICE_HAS_BINDED");
        intentFilter.addAction("EP_MESSAGE_DEVICE_UNKNOWN");
        intentFilter.addAction("EP_MESSAGE_DEVICE_STATE_CHANGE");
        tx_middle_title.setText(R.string.ep_tx_device_add);
        btn_cancel.setVisibility(View.GONE);
    }
    @Override
    public void onResume() {
        super.onResume();
        localBroadcastManager.registerReceiver(receiver, intentFilter);
        // Runs on every resume, not only the first, so brightness is set to 255 again after the
        // user returns to this screen.
        EPChangeLightHelper.setBrightness(this, 255);
        // If intentTo was not used to start the screen, qrBitmap may be null, and
        // setImageBitmap(null) leaves the image view empty.
        img_qr_code.setImageBitmap(qrBitmap);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }
    public void OnCancelClick(View view) {
                finish();

    }
    public void OnQRClick(View view) {
        switch (view.getId()) {
            case R.id.ep_not_notice:
                Intent intent = new Intent(this, EPActivityHelpContent.class);
                // The help screen receives the enum constant's name as a string, not the enum
                // itself.
                intent.putExtra("questType", EPConstantValue.QuestType.PANOC_ADD_QR_VOICE.name());
                startActivity(intent);

                break;
            case R.id.ep_chk_notice:
                // This branch changes only how the next button looks. The button stays clickable,
                // and the real gate is the isChecked test in the ep_btn_qr_next branch.
                if (chk_notice.isChecked()){

                    btn_qr_waiting.setBackground(getResources().getDrawable(R.drawable.shape_ep_connect_normal));
                    btn_qr_waiting.setTextColor(getResources().getColor(R.color.ep_theme_color));
                }else{
                    btn_qr_waiting.setBackground(getResources().getDrawable(R.drawable.shape_ep_connect_disabled));
                    btn_qr_waiting.setTextColor(getResources().getColor(R.color.ep_small_text_color));
                }
                break;
            case R.id.ep_btn_qr_next:
                // A tap while the box is unchecked does nothing. When the box is checked, the
                // waiting screen opens and this screen stays on the back stack.
                if(chk_notice.isChecked()){
                    Intent waitingIntent = new Intent(this,EPConWiWattingActivity.class);
                    waitingIntent.putExtra("devType",deviceType);
                    startActivity(waitingIntent);
                }
                break;
        }
    }
    /**
     * When hasRight is false, brightness is changed only if requestSettingPermission returns true.
     * Otherwise it is changed straight away. Both paths turn automatic brightness off first, when
     * it is on, and then set 255.
     */
    private void requestWriteSetting() {
        if (!hasRight) {
            if (EPCommonMethod.requestSettingPermission(this)) {
                if (EPChangeLightHelper.isAutoBrightness(getContentResolver()))
                    EPChangeLightHelper.stopAutoBrightness(this);
                EPChangeLightHelper.setBrightness(this, 255);
            }
        } else {
            if (EPChangeLightHelper.isAutoBrightness(getContentResolver()))
                EPChangeLightHelper.stopAutoBrightness(this);
            EPChangeLightHelper.setBrightness(this, 255);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 5 is handled, and only when at least one result exists and the first
        // one is granted. Any other code leaves hasRight unchanged.
        if (requestCode == 5) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                hasRight = true;
            }
        }
    }
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("EP_MESSAGE_DEVICE_HAS_BINDED")) {
                // Dialog creation and show are posted through runOnUiThread, so they run on the UI
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bindedDialog == null) {
                            bindedDialog = new EPDeviceHasBindedDialog(EPAddDevQRActivity.this, 0);
                            // With outside touches disabled, the dialog closes only through
                            // confirm (onConfirmClick) or cancel, and cancel finishes this screen.
                            bindedDialog.setCanceledOnTouchOutside(false);
                            bindedDialog.setConfirmClickListener(EPAddDevQRActivity.this);
                            bindedDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    finish();
                                }
                            });
                        }
                        bindedDialog.show();
                    }
                });
            }
            if (intent.getAction().equals("EP_MESSAGE_DEVICE_UNKNOWN")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (unknownDialog == null) {
                            // Same dialog class as bindedDialog but built with 1 instead of 0, and
                            // wired to the same confirm and cancel handling.
                            unknownDialog = new EPDeviceHasBindedDialog(EPAddDevQRActivity.this, 1);
                            unknownDialog.setCanceledOnTouchOutside(false);
                            unknownDialog.setConfirmClickListener(EPAddDevQRActivity.this);
                            unknownDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    finish();
                                }
                            });
                        }
                        unknownDialog.show();
                    }
                });
            }
            if (intent.getAction().equals("EP_MESSAGE_DEVICE_STATE_CHANGE")) {
                // A missing extra falls back to -3. Only 0 leads on: for example, state 2 leaves
                // send false and nothing happens.
                int state = intent.getIntExtra("state", -3);
                boolean send = false;
                if (state == 0) {
                    send = true;
                }
                if (send){
                    String uuid = intent.getStringExtra("uuid");
                    // The reported uuid is passed with 0 to the naming screen. This screen is not
                    // finished here.
                    EPNamedCUActivity.intentTo(EPAddDevQRActivity.this, uuid, 0);
                }
            }
        }
    };

    @Override
    public void onConfirmClick() {
        // Dismisses whichever dialogs exist, since either or both may have been shown.
        if (bindedDialog != null) {
            bindedDialog.dismiss();
        }
        if (unknownDialog != null) {
            unknownDialog.dismiss();
        }
        Intent intent = new Intent(this, EPChooseDeviceActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP removes activities above the choose-device screen if it is
        // already in the task. finish then ends this one too.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
