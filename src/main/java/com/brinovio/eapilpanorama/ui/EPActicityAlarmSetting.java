/*
 * Edits the motion-alarm settings of one device, held in the serialized LangTaoDeviceInfoAll
 * passed in as "info", along with the device id "gid". initView maps the stored sensitivity and
 * push flag onto the toggles and label. The toggle listener and the wheel selector then write
 * changes straight back into infoAll's DESC, and the period and area editors are started for
 * results that are copied into the same object. This screen only edits the object in memory: the
 * back key and the close button both hand the edited infoAll back to the caller as "infoAll" with
 * RESULT_OK.
 */
package com.brinovio.eapilpanorama.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.dao.EPTypeBean;
import com.brinovio.eapilpanorama.dao.LangTaoDeviceInfoAll;
import com.brinovio.eapilpanorama.pickerview.Util;
import com.brinovio.eapilpanorama.utility.utils.EPNoFastClickUtils;

import java.util.ArrayList;

import org.brinovio.master.BrinovioActivity;
import org.brinovio.master.annotation.view.ViewInject;
import org.brinovio.master.ui.EPToggleButton;

/**
 * 报警推送消息设置界面
 */

public class EPActicityAlarmSetting extends BrinovioActivity {

    //报警开关
    @ViewInject(id = R.id.ep_view_toggle_alarm)
    private EPToggleButton tog_alarm;

    //推送开关
    @ViewInject(id = R.id.ep_view_toggle_push)
    private EPToggleButton tog_push;

    @ViewInject(id = R.id.ep_tx_pano_motion_time)
    private TextView tx_motion_time;

    /**
     * OnViewClick receives taps from each row annotated with its name; the period, area and
     * sensitivity rows are also switched on and off by switchSettingStatus.
     */
    @ViewInject(click = "OnViewClick", id = R.id.epl_device_motion_time)
    private LinearLayout lr_motion_time;

    @ViewInject(click = "OnViewClick", id = R.id.epl_device_sense_area)
    private LinearLayout epl_device_area;

    @ViewInject(click = "OnViewClick", id = R.id.epr_motion_close)
    private RelativeLayout lr_motion_close;

    @ViewInject(click = "OnViewClick", id = R.id.epl_device_sensibility)
    private LinearLayout epl_device_sensity;

    @ViewInject(id = R.id.ep_tx_pano_sensibility)
    private TextView tx_pano_sensity;

    /**
     * Edited in place by the handlers and returned to the caller on exit. It is null when no extra
     * was passed, and each write checks for that.
     */
    private LangTaoDeviceInfoAll infoAll;
    /**
     * Device id, passed to the area editor as "uuid".
     */
    private String gid;

    private EPToggleButton.OnToggleChanged onToggleChangedListener =
            new EPToggleButton.OnToggleChanged() {
                @Override
                public void onToggle(boolean on, @IdRes int id) {
                    switch (id) {
                        case R.id.ep_view_toggle_alarm:
                            //更改setting中的的Sensi
                            if (infoAll != null) {
                                // Turning the alarm on writes the value for the current selector
                                // index: indexes 0, 1 and 2 give 8, 5 and 3, so with nowSenity 1
                                // the stored value becomes "5". Turning it off stores "0", which
                                // initView later reads as alarm off.
                                infoAll.getDESC().setSensitivity(on ? String.valueOf(new int[]{8, 5, 3}[nowSenity]) : "0");
                            }
                            // Also enables or disables the dependent rows, and disabling switches
                            // the push toggle off.
                            switchSettingStatus(on);
                            break;
                        case R.id.ep_view_toggle_push:
                            if (infoAll != null) {
                                // Stored as the text "true" or "false", which initView reads back
                                // with Boolean.parseBoolean.
                                infoAll.getDESC().setPush_alarm(String.valueOf(on));
                            }

                            break;
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_push);
        // Listeners are attached before initView sets the starting toggle states.
        tog_alarm.setOnToggleChanged(onToggleChangedListener);
        tog_push.setOnToggleChanged(onToggleChangedListener);
        infoAll = (LangTaoDeviceInfoAll) getIntent().getSerializableExtra("info");
        gid = getIntent().getStringExtra("gid");
        initView();

    }

    private void initView() {
        // The full settings branch runs only for a numeric sensitivity above zero. A missing,
        // empty or zero value takes the else branch: alarm off and the dependent rows disabled.
        if (infoAll != null && !TextUtils.isEmpty(infoAll.getDESC().getSensitivity())
                && Integer.parseInt(infoAll.getDESC().getSensitivity()) > 0) {
            if (!infoAll.getDESC().getSensitivity().isEmpty()) {
                // Maps the device's 0-10 scale onto three labels and selector indexes: 1-3 is low
                // (index 2), 4-5 middle (index 1), 6-10 high (index 0). For example, a stored 5
                // shows middle and sets nowSenity to 1, so turning the alarm on later writes 5
                // back. A value above 10 matches no case and leaves the label and nowSenity at
                // their defaults.
                int value = Integer.valueOf(infoAll.getDESC().getSensitivity());
                //0-10
                if (value <= 3) {
                    tx_pano_sensity.setText(R.string.ep_sensity_low);
                    nowSenity = 2;
                } else if (value <= 5 && value > 3) {
                    tx_pano_sensity.setText(R.string.ep_sensity_middle);
                    nowSenity = 1;
                } else if (value <= 10 && value > 5) {
                    tx_pano_sensity.setText(R.string.ep_sensity_high);
                    nowSenity = 0;
                }

                if (value == 0) {
                    tog_alarm.setToggleOff();
                } else {
                    tog_alarm.setToggleOn();
                }
            } else {
                tog_alarm.setToggleOff();
            }

            // Boolean.parseBoolean treats null, or any text other than "true" in any letter case,
            // as false, so the push toggle falls back to off.
            boolean pushAlarmOn = Boolean.parseBoolean(infoAll.getDESC().getPush_alarm());
            if (pushAlarmOn) {
                tog_push.setToggleOn();
            } else {
                tog_push.setToggleOff();
            }
        } else {
            // Disabling first also switches push off; the alarm toggle is then shown off.
            switchSettingStatus(false);
            tog_alarm.setToggleOff();
        }
        if (infoAll != null && infoAll.getDESC().getDetecting_period() != null) {
            setMotionTime(infoAll.getDESC().getDetecting_period());
        }
    }

    //是否可设置
    private void switchSettingStatus(boolean enabled) {

        // Push is forced off only when disabling; enabling leaves the push toggle as it was.
        if (!enabled) {
            tog_push.setToggleOff();
        }
        lr_motion_time.setClickable(enabled);
        tog_push.setClickable(enabled);
        epl_device_sensity.setClickable(enabled);
        epl_device_area.setClickable(enabled);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key stores the current infoAll as the result before the key is passed on, so
        // edits reach the caller the same way as through the close button.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("infoAll", infoAll);
            setResult(RESULT_OK, intent);
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * 界面点击回调
     *
     * @param view
     */
    public void OnViewClick(View view) {
        switch (view.getId()) {
            case R.id.epr_motion_close:
                //关闭弹窗
                if (!EPNoFastClickUtils.isFastClick()) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("infoAll", infoAll);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
                break;
            case R.id.epl_device_motion_time:
                //移动侦察时间
                Intent timeIntent = new Intent(this, EPMotionTimeActivity.class);
                Bundle periodBundle = new Bundle();
                //传递当前已有的时间段给下個界面
                if (infoAll != null && infoAll.getDESC() != null
                        && infoAll.getDESC().getDetecting_period() != null) {
                    periodBundle.putSerializable("period_time", infoAll.getDESC().getDetecting_period());
                    timeIntent.putExtras(periodBundle);
                } else {
                    LangTaoDeviceInfoAll.EPDetectPerid emptyPeriod =
                            new LangTaoDeviceInfoAll.EPDetectPerid();
                    emptyPeriod.setFri("00:00:00-00:00:00");
                    periodBundle.putSerializable("period_time", emptyPeriod);
                    timeIntent.putExtras(periodBundle);
                }
                // Request code 2 is matched in onActivityResult, which reads the edited period
                // under "new_perid".
                startActivityForResult(timeIntent, 2);
                break;
            case R.id.epl_device_sensibility:
                showSelector();
                //移动侦测灵敏度
                break;
            case R.id.epl_device_sense_area:
                //移动侦测区域
                if (!EPNoFastClickUtils.isFastClick()) {
                    Intent intent = new Intent(this, EPMotionAreaActivity.class);
                    intent.putExtra("uuid", gid);
                    if (infoAll != null && infoAll.getDESC() != null
                            && infoAll.getDESC().getDetecting_area() != null) {
                        intent.putExtra("area", infoAll.getDESC().getDetecting_area());
                    } else {
                        // An empty string is sent when no area is stored.
                        intent.putExtra("area", "");
                    }

                    // Request code 3 comes back with the edited area under "newArea".
                    startActivityForResult(intent, 3);
                }
                break;
            default:
                break;
        }
    }

    //有改动区域,时间段就返回修改
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            //移动侦测
            case 2:
                // Only RESULT_OK results are applied, so leaving an editor any other way keeps the
                // previous value. The label is refreshed after the new period is stored.
                if (resultCode == RESULT_OK) {
                    if (infoAll != null) {
                        infoAll.getDESC().setDetecting_period((LangTaoDeviceInfoAll.EPDetectPerid)
                                data.getSerializableExtra("new_perid"));
                        setMotionTime(infoAll.getDESC().getDetecting_period());
                    }
                }
                break;
            //移动侦测区域
            case 3:
                if (resultCode == RESULT_OK) {
                    if (infoAll != null) {
                        infoAll.getDESC().setDetecting_area(data.getStringExtra("newArea"));
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //设置当前的移动时间，默认显示星期一的时间
    private void setMotionTime(LangTaoDeviceInfoAll.EPDetectPerid detectPerids) {
        if (detectPerids != null) {
            // Shows the first day from Monday to Sunday whose range is set and is not the all-zero
            // range. For example, Monday "00:00:00-00:00:00" and Tuesday "08:00:00-18:00:00" shows
            // Tuesday's range. If every day is unset or zero, the zero range is shown; a null
            // argument leaves the label unchanged.
            if (detectPerids.getMon() != null && !detectPerids.getMon().equals("00:00:00-00:00:00")) {
                tx_motion_time.setText(detectPerids.getMon());
            } else if (detectPerids.getTue() != null &&
                    !detectPerids.getTue().equals("00:00:00-00:00:00")) {
                tx_motion_time.setText(detectPerids.getTue());
            } else if (detectPerids.getWed() != null &&
                    !detectPerids.getWed().equals("00:00:00-00:00:00")) {
                tx_motion_time.setText(detectPerids.getWed());
            } else if (detectPerids.getThur() != null &&
                    !detectPerids.getThur().equals("00:00:00-00:00:00")) {
                tx_motion_time.setText(detectPerids.getThur());
            } else if (detectPerids.getFri() != null &&
                    !detectPerids.getFri().equals("00:00:00-00:00:00")) {
                tx_motion_time.setText(detectPerids.getFri());
            } else if (detectPerids.getSat() != null &&
                    !detectPerids.getSat().equals("00:00:00-00:00:00")) {
                tx_motion_time.setText(detectPerids.getSat());
            } else if (detectPerids.getSun() != null &&
                    !detectPerids.getSun().equals("00:00:00-00:00:00")) {
                tx_motion_time.setText(detectPerids.getSun());
            } else {
                tx_motion_time.setText("00:00:00-00:00:00");
            }
        }
    }

    private void showSelector() {
        // The list is rebuilt on each call so the checked mark follows the current nowSenity. Bean
        // ids 0, 1 and 2 are high, middle and low, matching the indexes initView assigns.
        if (mList == null) {
            mList = new ArrayList<>();
        }
        mList.clear();
        EPTypeBean typebean1 =
                new EPTypeBean(0, getResources().getString(R.string.ep_sensity_high));
        EPTypeBean typebean2 =
                new EPTypeBean(1, getResources().getString(R.string.ep_sensity_middle));
        EPTypeBean typebean3 =
                new EPTypeBean(2, getResources().getString(R.string.ep_sensity_low));
        mList.add(typebean1);
        mList.add(typebean2);
        mList.add(typebean3);
        // nowSenity must be 0-2 here. It starts at 0, so high is preselected when no sensitivity
        // was read.
        mList.get(nowSenity).setNowChecked(true);
        Util.alertBottomWheelOption(this, mList, new Util.OnWheelViewClick() {
            @Override
            public void onClick(View view, int postion) {
                tx_pano_sensity.setText(mList.get(postion).getName());
                nowSenity = postion;
                // Wheel position maps to the stored value: 0 to 8, 1 to 5, 2 to 3, the same triple
                // the alarm toggle uses. Any other position would store 1.
                int sensitivity = 1;
                switch (postion) {
                    case 0:
                        sensitivity = 8;
                        break;
                    case 1:
                        sensitivity = 5;
                        break;
                    case 2:
                        sensitivity = 3;
                        break;
                    default:
                        break;
                }
                if (infoAll != null) {
                    infoAll.getDESC().setSensitivity(String.valueOf(sensitivity));
                }

            }
        });
    }

    /**
     * Current selector index (0 high, 1 middle, 2 low). It also indexes the {8, 5, 3} array in the
     * alarm toggle listener.
     */
    private int nowSenity;
    private ArrayList<EPTypeBean> mList;

}
