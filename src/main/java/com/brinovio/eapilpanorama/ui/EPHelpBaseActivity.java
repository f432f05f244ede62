/*
 * Shows a list of help topics whose visible rows and labels depend on the device type passed in
 * the launching intent. For PANO and PANOC it keeps the first four rows, relabels them and sets
 * the title. For CONTENT it leaves only the second row, and any other type shows the layout
 * unchanged. Tapping one of the first four rows opens EPHelpQuestActivity with a matching PANOC_*
 * type.
 */
package com.brinovio.eapilpanorama.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.utility.EPConstantValue;

import org.brinovio.master.BrinovioActivity;
import org.brinovio.master.annotation.view.ViewInject;
import org.brinovio.master.ui.EPPercentLinearLayout;

public class EPHelpBaseActivity extends BrinovioActivity{

    /**
     * The click attribute routes taps on this and each other row marked with it to the public
     * onClick method by name, so renaming onClick breaks them.
     */
    @ViewInject(click = "onClick",id= R.id.ep_lr_nav_local_back)
    private RelativeLayout navBackLayout;

    /**
     * Hidden unconditionally in onCreate; this screen offers no sharing.
     */
    @ViewInject(id= R.id.ep_btn_nav_share)
    private ImageButton shareBtn;

    @ViewInject(id=R.id.ep_local_nav_title)
    private TextView titleTx;

    @ViewInject(click = "onClick",id=R.id.epl_help_first)
    private EPPercentLinearLayout firtLayout;
    @ViewInject(id=R.id.ep_tx_help_first)
    private TextView firstText;

    @ViewInject(click = "onClick",id=R.id.epl_help_second)
    private EPPercentLinearLayout secondLayout;
    @ViewInject(id=R.id.ep_tx_help_second)
    private TextView secondText;
    
    @ViewInject(click = "onClick",id=R.id.epl_help_third)
    private EPPercentLinearLayout thirdLayout;
    @ViewInject(id=R.id.ep_tx_help_third)
    private TextView thirdText;
    
    @ViewInject(click = "onClick",id=R.id.epl_help_fourth)
    private EPPercentLinearLayout fourthLayout;
    @ViewInject(id=R.id.ep_tx_help_fourth)
    private TextView fourthText;
   
    @ViewInject(click = "onClick",id=R.id.epl_help_fifth)
    private EPPercentLinearLayout fifthLayout;
    @ViewInject(id=R.id.ep_tx_help_fifth)
    private TextView fifthText;
    
    @ViewInject(click = "onClick",id=R.id.epl_help_sixth)
    private EPPercentLinearLayout sixthLayout;
    @ViewInject(id=R.id.ep_tx_help_sixth)
    private TextView sixthText;
    
    @ViewInject(click = "onClick",id=R.id.epl_help_sevth)
    private EPPercentLinearLayout sevthLayout;
    @ViewInject(id=R.id.ep_tx_help_sevth)
    private TextView sevthText;

    @ViewInject(click = "onClick",id=R.id.epl_help_eighth)
    private EPPercentLinearLayout eighthLayout;
    @ViewInject(id=R.id.ep_tx_help_eighth)
    private TextView eighthText;
    /**
     * Each epv_ view is hidden together with the row of the same ordinal in the PANO branch.
     */
    @ViewInject(id=R.id.epv_help_eighth)
    private View epv_eighth;

    @ViewInject(id=R.id.epv_help_first)
    private View epv_first;
    @ViewInject(id=R.id.epv_help_second)
    private View epv_second;
    @ViewInject(id=R.id.epv_help_third)
    private View epv_third;
    @ViewInject(id=R.id.epv_help_fourth)
    private View epv_fourth;
    @ViewInject(id=R.id.epv_help_fifth)
    private View epv_fifth;
    @ViewInject(id=R.id.epv_help_sixth)
    private View epv_sixth;
    @ViewInject(id=R.id.epv_help_sevth)
    private View epv_sevth;

    /**
     * Parsed once in onCreate and used only to choose which rows stay visible.
     */
    private EPConstantValue.DeviceType deviceType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra must be present and match an enum constant name exactly. A missing extra or an
        // unknown name makes valueOf throw and the activity fails to start.
        deviceType = EPConstantValue.DeviceType.valueOf(getIntent().getStringExtra("deviceType"));
        setContentView(R.layout.ep_activity_help);
        // The remaining steps all run after setContentView, so the injected views are used only
        // once the layout is set.
        shareBtn.setVisibility(View.GONE);
        switch (deviceType){
            // PANOC falls through to PANO, so both device types get the same four-row list.
            case PANOC:
            case PANO:
                fifthLayout.setVisibility(View.GONE);
                sixthLayout.setVisibility(View.GONE);
                sevthLayout.setVisibility(View.GONE);
                eighthLayout.setVisibility(View.GONE);
                epv_fifth.setVisibility(View.GONE);
                epv_sixth.setVisibility(View.GONE);
                epv_sevth.setVisibility(View.GONE);
                epv_eighth.setVisibility(View.GONE);
                firstText.setText(getResources().getString(R.string.ep_tx_question_device_connect));
                secondText.setText(getResources().getString(R.string.ep_tx_question_device_function));
                thirdText.setText(getResources().getString(R.string.ep_tx_question_device_tf));
                fourthText.setText(R.string.ep_tx_question_share_code);
                titleTx.setText(R.string.ep_tx_equit_help_info);
                break;
            // Only the second row survives here; its text and the title keep whatever the layout
            // defines.
            case CONTENT:
                firtLayout.setVisibility(View.GONE);
                sevthLayout.setVisibility(View.GONE);
                thirdLayout.setVisibility(View.GONE);
                fourthLayout.setVisibility(View.GONE);
                fifthLayout.setVisibility(View.GONE);
                sixthLayout.setVisibility(View.GONE);
                sevthLayout.setVisibility(View.GONE);
                eighthLayout.setVisibility(View.GONE);
                break;
            // Any other type keeps every row with its layout text.
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Only the back button and rows one to four react. A tap on rows five to eight falls through
     * the switch and does nothing. The type sent depends on the row tapped, not on deviceType.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ep_lr_nav_local_back:
                finish();
                break;
            case R.id.epl_help_first:
                startIntent(EPConstantValue.DeviceType.PANOC_CONNECT);
                break;
            case R.id.epl_help_second:
                startIntent(EPConstantValue.DeviceType.PANOC_FUNCTION);
                break;
            case R.id.epl_help_third:
                startIntent(EPConstantValue.DeviceType.PANOC_TF);
                break;
            case R.id.epl_help_fourth:
                startIntent(EPConstantValue.DeviceType.PANOC_SHARE);
                break;

        }
    }

    private void startIntent(EPConstantValue.DeviceType type){
        Intent intent = new Intent(this,EPHelpQuestActivity.class);
        // Sends the enum's name string under the same "deviceType" key this activity parses with
        // valueOf.
        intent.putExtra("deviceType",type.name());
        startActivity(intent);
    }

}
