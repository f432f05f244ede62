/*
 * Plays one local media file in a panoramic view, chosen by the extras that the static intent
 * builders put on the launch intent. SimplePlayer decodes the file and hands each YUV frame to
 * onYuvData, which passes it to BrinovioRenderSDK; the SDK draws onto the Surface that
 * IjkVideoView reports through onSurfaceCreated. Player commands, seek math and progress updates
 * run on a private HandlerThread, and the results are posted back with runOnUiThread to change
 * views. Views, the player and the SDK are set up in init(), 500 ms after onCreate, so many
 * callbacks check hasInit, null fields or the handler before they act. The isVideo extra picks
 * between a bottom control bar and a single rotate icon as the chrome that taps, the mode window
 * and showBar show or hide.
 */
package com.brinovio.eapilpanorama.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.dao.PlayerMatrixState;
import com.brinovio.eapilpanorama.extendview.EPModeWindowView;
import com.brinovio.eapilpanorama.media.IRenderView;
import com.brinovio.eapilpanorama.media.IjkVideoView;
import com.brinovio.eapilpanorama.utility.EPCommonMethod;
import com.brinovio.eapilpanorama.utility.EPTouchClickListener;
import com.brinovio.eapilpanorama.utility.ShowToast;
import com.brinovio.eapilpanorama.utility.dialog.EPNotifyCommonDialog;
import com.brinovio.eapilpanorama.utility.utils.EPCursorLoader;
import com.brinovio.eapilpanorama.utility.utils.EPNavHelpUtils;
import com.brinovio.eapilpanorama.utility.utils.EPNoFastClickUtils;
import com.brinovio.lib.BrinovioRenderSDK;
import com.simpleplayer.SimplePlayer;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;

import org.brinovio.master.BrinovioActivity;

/**
 * Besides being the screen, the activity is the player callback, the tap listener of the video
 * view and the click target of the mode window, so most state below is shared by those three
 * sources.
 */
public class EPLocalPlayActivity extends BrinovioActivity implements View.OnTouchListener, SimplePlayer.SimplePlayerCallback,EPTouchClickListener, EPModeWindowView.OnModeWindowClickInterface {

    private static final String TAG = "EPLocalPlayActivity";

    RelativeLayout modeButton;
    private ImageView img_localPlay;
    private ImageView img_loop;
    private ImageView loclImgRotate;
    /**
     * Tracks whether the title and bottom or rotate chrome is shown; ScreenTouch flips it on every
     * tap and picks the hide or show animations from it.
     */
    private boolean isShowBar = true;
    private boolean isLoop = false;
    /**
     * True only between onResume and onPause; onYuvData drops decoded frames while it is false, so
     * the SDK gets no frames while the renderer is paused.
     */
    private boolean allowPush = false;
    /**
     * Read and written on the handler thread by controlPlayStatus and onPositionChanged, and set
     * false by onComplete; while false, progress updates are ignored and the next play tap resumes
     * instead of pausing.
     */
    private boolean isPlay = true;
    /**
     * Duration in milliseconds used to turn positions into seek-bar percent and back; set by
     * onDurationChanged (600000 when reported as 0) and refreshed from simplePlayer.getDuration()
     * whenever that is above 0.
     */
    private long video_total_time = 0;
    private RelativeLayout local_bottom;
    private RelativeLayout local_title;
    private TextView tx_current_time;
    private TextView tx_total_time;
    private SeekBar local_seek_bar;

    private ImageView img_rotate_btn;

    /**
     * True while the user drags the seek bar, so onPositionChanged stops moving the thumb under
     * the finger; reset once the seek has been sent.
     */
    private boolean isSeek = false;
    private boolean isVideo = true;
    private int seekProgress = 0;
    private String mVideoPath;

    /**
     * Set at the end of init(); showBar does nothing before it because the views it touches are
     * still null.
     */
    private boolean hasInit = false;
    private IjkVideoView mVideoView;
    private EPModeWindowView modeWindowView;

    /**
     * Background thread whose looper runs all localHandler posts; created in onCreate and its
     * looper quit in onDestroy.
     */
    private HandlerThread localHandlerThread;
    private Handler localHandler;
    private Animation mShowAction = null;
    private Animation mHiddenAction = null;
    private Animation mShowActionTwo = null;
    private Animation mHiddenActionTwo = null;
    private SimplePlayer simplePlayer;
    /**
     * Single reusable matrix object; initUpForword reads the SDK state into it, edits it and
     * writes it back.
     */
    private PlayerMatrixState playerMatrixState = new PlayerMatrixState();
    private RelativeLayout loadingVideoView;
    private AVLoadingIndicatorView loadingAnimation;

    /**
     * Builds the plain launch intent; init() reads these extras, and a missing isVideo counts as
     * true.
     */
    public static Intent newIntent(Context context, String videoPath, String videoTitle, String videoTemplate,boolean isVideo) {
        Intent intent = new Intent(context, EPLocalPlayActivity.class);
        intent.putExtra("videoPath", videoPath);
        intent.putExtra("videoTitle", videoTitle);
        intent.putExtra("videoTemplate", videoTemplate);
        intent.putExtra("isVideo",isVideo);
        return intent;
    }

    /**
     * Same extras as newIntent plus isAlarm = true and hasSave; showBar shows the save button only
     * when isAlarm is true and hasSave is false.
     */
    public static Intent newIntenAlarm(Context context, String videoPath, String videoTitle, String videoTemplate,boolean isVideo,boolean hasSave) {
        Intent intent = new Intent(context, EPLocalPlayActivity.class);
        intent.putExtra("videoPath", videoPath);
        intent.putExtra("videoTitle", videoTitle);
        intent.putExtra("videoTemplate", videoTemplate);
        intent.putExtra("isVideo",isVideo);
        intent.putExtra("isAlarm",true);
        intent.putExtra("hasSave",hasSave);
        return intent;
    }


    public static void intentTo(Context context, String videoPath, String videoTitle, String videoTemplate,boolean isVideo) {
        context.startActivity(newIntent(context, videoPath, videoTitle, videoTemplate,isVideo));
    }

    /**
     * Starts the screen with startActivityForResult so the caller gets onActivityResult with the
     * given request code when it closes.
     */
    public static void intentToResult(Activity context, String videoPath, String videoTitle, String videoTemplate,boolean isVideo,int code) {
        context.startActivityForResult(newIntent(context, videoPath, videoTitle, videoTemplate,isVideo),code);
    }

    /**
     * Alarm entry point; hasSave passed as false makes the save button visible.
     */
    public static void intentToAlarm(Activity context, String videoPath, String videoTitle, String videoTemplate,boolean isVideo,boolean hasSave) {
        context.startActivity(newIntenAlarm(context, videoPath, videoTitle, videoTemplate,isVideo,hasSave));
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
        // Pauses SDK rendering and blocks frame pushing before the activity leaves the foreground;
        // onResume undoes both.
        BrinovioRenderSDK.getInstace().renderPause();
        allowPush = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Stops the player only when the screen is being left on purpose (back key, nav back or a
        // null path), so a plain trip to the background keeps the player alive for onResume.
        if(mBackPressed && simplePlayer != null){
            simplePlayer.stop();
        }
        super.onStop();
    }

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Reacts to the local broadcast registered in init(): it closes an open mode window and stops
     * the player.
     */
    private BroadcastReceiver locaBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(modeWindowView != null){
                if(modeWindowView.isShowing()){
                    modeWindowView.dismiss();
                }
            }
            if(localHandler != null){
                // The stop goes through localHandler like the other player commands; if the
                // handler is already gone after onDestroy, nothing is stopped here.
                localHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(simplePlayer != null){
                            simplePlayer.stop();
                        }
                    }
                });
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Unregisters first so a broadcast arriving during teardown cannot post to a handler that
        // is about to be quit; the manager is null when init() never ran.
        if(localBroadcastManager != null && locaBroadcastReceiver != null){
            localBroadcastManager.unregisterReceiver(locaBroadcastReceiver);
        }
        if(modeWindowView != null){
            if(modeWindowView.isShowing()){
                modeWindowView.dismiss();
            }
        }
        // Quitting the looper drops any player commands still queued; later callbacks see
        // localHandler as null and skip their posts.
        destroyHandlerThread();
        super.onDestroy();
    }

    /**
     * Shows the loading overlay, wires the video view and starts the handler thread right away,
     * and defers the rest to init(); the overlay stays until onGotFirstYUV hides it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ep_activity_local_play);
        EPNavHelpUtils.initState(this);
        loadingAnimation = (AVLoadingIndicatorView) findViewById(R.id.ep_avc_local_loading);
        loadingVideoView = (RelativeLayout) findViewById(R.id.ep_lr_local_loading);
        showLoading();
        mVideoView = (IjkVideoView) findViewById(R.id.ep_local_play_view);
        mVideoView.setTouchClickListener(this);
        // The handler thread must exist before the surface callbacks arrive, since
        // onSurfaceCreated and onSurfaceChanged only forward the surface when localHandler is set.
        initHandlerThread();
        // Everything set up in init() waits 500 ms on the main thread, so until then simplePlayer,
        // the bars and the receiver are still null. showBar() checks hasInit, and ScreenTouch()
        // checks local_title, to cope with that window. A screen left within it is not set up.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && !isDestroyed()) {
                    init();
                }
            }
        },500);
    }
    
    /**
     * Reads the SDK's current player matrix, sets translateZ to 3 and entries 5, 10 and 15 of the
     * matrix array to 1, writes the state back, then sets the ball range; every other matrix entry
     * keeps the SDK's value.
     */
    private void initUpForword() {
        BrinovioRenderSDK.getInstace().getPlayerMatrixState(playerMatrixState);
        playerMatrixState.setTranslateZ(3);
        playerMatrixState.getMat()[5] = 1;// 6

        playerMatrixState.getMat()[10] = 1;// 11

        playerMatrixState.getMat()[15] = 1;// 16

        BrinovioRenderSDK.getInstace().setPlayerMatrixState(playerMatrixState);
        // The same range arguments (1, 4, 3) are set again in init() and in NORMAL_MODE, so a
        // change here has to be matched there.
        BrinovioRenderSDK.getInstace().renderSetBallPosRange(1,4,3);
    }

    private void showLoading() {
        loadingVideoView.setVisibility(View.VISIBLE);
        loadingAnimation.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        // Clearing animations before GONE stops a running animation from keeping the overlay drawn
        // after it is hidden.
        loadingVideoView.clearAnimation();
        loadingAnimation.clearAnimation();
        loadingVideoView.setVisibility(View.GONE);
        loadingAnimation.setVisibility(View.GONE);
    }

    
    private void initHandlerThread(){
        localHandlerThread= new HandlerThread("EPLocalPlayActivity");
        localHandlerThread.start();
        localHandler = new Handler(localHandlerThread.getLooper());
    }

    private void destroyHandlerThread(){
        // Only the looper is quit and localHandler nulled; localHandlerThread stays non-null, so
        // callers check both fields before posting.
        if(localHandlerThread != null){
            localHandlerThread.getLooper().quit();
            localHandler = null;
        }
    }
    
    /**
     * Runs once on the main thread after the 500 ms delay: builds the player and bar animations,
     * binds the views, reads the intent extras, sets up the renderer, then starts playback or
     * finishes when there is no path.
     */
    private void init() {
        simplePlayer = new SimplePlayer(this);
        // Each animation moves by a multiple of the view's own height over 300 ms, for example
        // -1.0 to 0.0 slides the title in from one full height above its place.
        mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        mShowAction.setDuration(300);

        //向上退出
        mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, -1f);
        mHiddenAction.setDuration(300);
        //从下进入
        mShowActionTwo = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        mShowActionTwo.setDuration(300);
        //向下退出
        mHiddenActionTwo = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 1f);
        mHiddenActionTwo.setDuration(300);

        local_bottom = (RelativeLayout) findViewById(R.id.epr_local_bottom_container);
        lrLocalSave = (RelativeLayout)findViewById(R.id.ep_lr_local_video_save);
        lrLocalSave.setOnClickListener(PlayOnClickListener);
        RelativeLayout shareButton = (RelativeLayout) findViewById(R.id.ep_lr_local_video_nav_share);
        tx_current_time = (TextView) findViewById(R.id.ep_tx_local_current_time);
        tx_total_time = (TextView) findViewById(R.id.ep_tx_local_total_time);
        local_seek_bar = (SeekBar) findViewById(R.id.ep_progress_local_bar);
        local_seek_bar.setOnSeekBarChangeListener(new OnLocalSeekBarListener());
        img_rotate_btn = (ImageView) findViewById(R.id.ep_img_local_rotate);
        img_localPlay = (ImageView) findViewById(R.id.ep_img_local_play);
        RelativeLayout replayButton = (RelativeLayout) findViewById(R.id.epl_local_reply_container);
        replayButton.setOnClickListener(PlayOnClickListener);
        img_loop = (ImageView) findViewById(R.id.ep_img_local_reply);
        RelativeLayout playButton = (RelativeLayout) findViewById(R.id.epl_local_play_container);
        playButton.setOnClickListener(PlayOnClickListener);
        modeButton = (RelativeLayout) findViewById(R.id.epl_local_rotate_container);
        RelativeLayout lr_nav_back = (RelativeLayout) findViewById(R.id.ep_lr_local_video_nav_back);
        lr_nav_back.setOnClickListener(PlayOnClickListener);
        shareButton.setOnClickListener(PlayOnClickListener);
        TextView tx_title = (TextView) findViewById(R.id.ep_local_nav_title);
        loclImgRotate = (ImageView)findViewById(R.id.ep_img_local_img_rotate);
        local_title = (RelativeLayout) findViewById(R.id.epr_local_play_title);
        // Defaults when an extra is missing: isVideo true, isAlarm false, hasSave false; videoPath
        // and videoTemplate stay null.
        isVideo = getIntent().getBooleanExtra("isVideo",true);
        mVideoPath = getIntent().getStringExtra("videoPath");
        String videoTitle = getIntent().getStringExtra("videoTitle");
        String videoTemplate = getIntent().getStringExtra("videoTemplate");
        isAlarmVideo =  getIntent().getBooleanExtra("isAlarm",false);
        hasSave =  getIntent().getBooleanExtra("hasSave",false);

        tx_title.setText(videoTitle);
        // Video mode wires the mode window to the bottom bar's rotate button and hides share; the
        // other mode wires the standalone rotate icon, hides the bottom bar and shows share.
        if(isVideo){
            modeButton.setOnClickListener(PlayOnClickListener);
            local_bottom.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.GONE);
        }else{
            loclImgRotate.setOnClickListener(PlayOnClickListener);
            local_bottom.setVisibility(View.GONE);
            shareButton.setVisibility(View.VISIBLE);
        }

        // The receiver is registered here rather than in onCreate, so a broadcast sent during the
        // first 500 ms is not received.
        IntentFilter intentFilter = new IntentFilter("EP_MESSAGE_LOGOUT");
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(locaBroadcastReceiver,intentFilter);
        // Render setup runs in this order: matrix and range, subtitle off, player state reset,
        // ball type with the same range again, and the template last so it is applied to the reset
        // state.
        initUpForword();
        BrinovioRenderSDK.getInstace().renderSetShowSubtitleState(false);
        BrinovioRenderSDK.getInstace().resetPlayerState();
        BrinovioRenderSDK.getInstace().renderBallType();  //设置是否是球体
        BrinovioRenderSDK.getInstace().renderSetBallPosRange(1, 4, 3); //球体范围
        // With no template extra the SDK keeps whatever template it already had.
        if(videoTemplate != null){
            BrinovioRenderSDK.getInstace().setTemplate(videoTemplate);
        }
        // The callback is registered before setDataSource and play, so duration, frame and
        // position callbacks from this playback reach the activity.
        simplePlayer.registerCallback(this);
        hasInit = true;
        showBar();
        // With no path there is nothing to play; mBackPressed is set so onStop treats this as a
        // deliberate exit and stops the player.
        if(mVideoPath != null) {
            simplePlayer.setDataSource(mVideoPath);
            simplePlayer.play();
        }else{
            mBackPressed = true;
            finish();
        }
    }

    /**
     * Set by the back key, the nav back button or a null path; onStop stops the player only when
     * it is true.
     */
    private boolean mBackPressed;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            mBackPressed = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        // On the first resume hasInit is still false and showBar does nothing; init() calls it
        // again once the views exist.
        showBar();
        BrinovioRenderSDK.getInstace().renderResume();
        allowPush = true;
        super.onResume();
    }

    private boolean hasSave;
    private boolean isAlarmVideo;
    private EPNotifyCommonDialog saveDialog;
    private RelativeLayout lrLocalSave;
    /**
     * Chooses the save button's visibility from the alarm extras, and in non-video mode shows the
     * rotate icon and hides the bottom bar; in video mode the bottom bar is left as it is.
     */
    private void showBar(){
        if(hasInit){
            if(isAlarmVideo && !hasSave){ //报警消息才需要出现 保存菜单
                lrLocalSave.setVisibility(View.VISIBLE);
            }else{
                lrLocalSave.setVisibility(View.GONE);
            }
            if(!isVideo){
                loclImgRotate.setVisibility(View.VISIBLE);
                local_bottom.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void onPlayStateChanged(int state) {
    }

 

    /**
     * The player reports the duration in milliseconds. A zero duration becomes 600000 ms, a
     * 10-minute fallback, so the total label and the seek math never use 0. onPositionChanged
     * later overwrites this with a non-zero simplePlayer.getDuration().
     */
    @Override
    public void onDurationChanged(final long time) {
        video_total_time = time;
        if(video_total_time == 0){
            video_total_time = 1000 * 600;
        }
        final String total_time = EPCommonMethod.MilliseToVideoTime(video_total_time);
        // The duration text is set through runOnUiThread because it changes a view.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tx_total_time.setText(total_time);
            }
        });
    }

    @Override
    public void onSeekableChanged(boolean seekable) {

    }

    /**
     * Converts the position to seek-bar percent on the handler thread: with position 30000 ms and
     * a duration of 120000 ms, (30000 / 120000) * 100 gives progress 25, and the time label shows
     * the position.
     */
    @Override
    public void onPositionChanged(final long position) {
        if(localHandlerThread != null && localHandler != null){
            localHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(isPlay){
                        // A positive player duration replaces the stored one, including the 600000
                        // fallback set in onDurationChanged.
                        if (simplePlayer.getDuration() > 0) {
                            video_total_time = simplePlayer.getDuration();
                        }
                        // Skipped while the user drags or while the duration is 0, which would
                        // divide by zero; local_seek_bar is null until init() has run.
                        if(local_seek_bar != null && !isSeek && video_total_time > 0){
                            final int percent = (int) (((float)position/video_total_time)*100);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    local_seek_bar.setProgress(percent);
                                    tx_current_time.setText(EPCommonMethod.MilliseToVideoTime(position));
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onGotFirstYUV() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideLoading();
            }
        });
    }

    @Override
    public void onConnectStateChanged(boolean connected) {

    }

    @Override
    public void onError(int errorCode) {

    }

    @Override
    public void onComplete() {
        // With looping off, the end of the file shows the paused icon and clears isPlay, so the
        // next tap on play goes through resume.
        if(!isLoop){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    img_localPlay.setBackground(getResources().getDrawable(R.drawable.ep_img_pause));
                }
            });
            isPlay = false;
        }
    }

    @Override
    public void onRecPositionChanged(long position) {

    }

    @Override
    public void onAudioEncodedData(byte[] data, int mediaType, int size) {

    }

    /**
     * Converts the dragged percent back to a time and seeks the player on the handler thread.
     */
    private class OnLocalSeekBarListener implements SeekBar.OnSeekBarChangeListener{

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            isSeek = true;
        }

        /**
         * Example: progress 50 with a duration of 600000 ms gives floor(50 * 0.01 * 600000) =
         * 300000 ms, sent to seekto and shown as the current time.
         */
        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            if(localHandler != null){
                localHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        seekProgress = seekBar.getProgress();
                        final long seekPosition = (long)Math.floor(seekProgress*0.01*video_total_time);
                        if(simplePlayer != null){
                            simplePlayer.seekto(seekPosition);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tx_current_time.setText(EPCommonMethod.MilliseToVideoTime(seekPosition));
                            }
                        });
                        // Cleared only after the seek has been issued, so a progress update queued
                        // before it cannot move the thumb back to the old place.
                        isSeek = false;
                    }
                });
            }
        }
    }

    /**
     * One shared listener for all buttons of the screen, switching on the view id; several cases
     * are ignored when EPNoFastClickUtils.isFastClick() reports true.
     */
    private View.OnClickListener PlayOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.ep_lr_local_video_nav_back :
                    mBackPressed = true;
                    finish();
                    break;

                case R.id.ep_lr_local_video_save :
                    if (!EPNoFastClickUtils.isFastClick()) {
                        // The dialog is built once on first use and then reused; it can only be
                        // closed through its two buttons.
                        if(saveDialog == null){
                            saveDialog = new EPNotifyCommonDialog(EPLocalPlayActivity.this,R.string.ep_tx_alarm_save,R.string.ep_btn_edit_user_save,R.string.cancel,R.color.ep_color_common_first,R.color.ep_color_common_first);
                            saveDialog.setCancelable(false);
                            saveDialog.setCanceledOnTouchOutside(false);
                            saveDialog.setClicklistener(new EPNotifyCommonDialog.ClickListenerInterface() {
                                @Override
                                public void doFirst() {
                                    if(saveDialog != null && saveDialog.isShowing()){
                                        saveDialog.dismiss();
                                    }
                                    // Confirm hides the dialog, then asks
                                    // EPCommonMethod.renameToLocal to store the file; an empty
                                    // result counts as failure and shows the red toast.
                                    File file = new File(mVideoPath);
                                    String savedPath = EPCommonMethod.renameToLocal(file,mVideoPath);
                                    if (!savedPath.equals("")){
                                        EPCursorLoader.getInstance().updateGallery(savedPath);
                                        // After a good save the button is disabled so the same
                                        // file cannot be saved twice from this screen, and the
                                        // gallery is told about the new path.
                                        lrLocalSave.setEnabled(false);
                                        ShowToast.makeTextAnim(EPLocalPlayActivity.this, R.string.ep_save_alarm_success, Toast.LENGTH_SHORT, R.style.anim_view,R.drawable.ep_shape_toast_green_bg);
                                    }else{
                                        ShowToast.makeTextAnim(EPLocalPlayActivity.this, R.string.ep_save_alarm_failed, Toast.LENGTH_SHORT, R.style.anim_view,R.drawable.ep_shape_toast__bg);
                                    }
                                }

                                @Override
                                public void doSecond() {
                                    if(saveDialog != null && saveDialog.isShowing()){
                                        saveDialog.dismiss();
                                    }
                                }
                            });
                        }
                        if(saveDialog != null){
                            if(!saveDialog.isShowing()){
                                saveDialog.show();
                            }
                        }
                    }
                    break;

                case R.id.ep_lr_local_video_nav_share :
                    if (!EPNoFastClickUtils.isFastClick()) {
                        // Opens the share screen with the same path under the lowercase key
                        // "videopath".
                        Intent intent=new Intent(EPLocalPlayActivity.this,EPViedioFilectivity.class);
                        intent.putExtra("videopath", mVideoPath);
                        startActivity(intent);
                    }
                    break;
                case R.id.epl_local_reply_container://循环播放
                    controlPlayLoop();
                    break;
                case R.id.epl_local_play_container://播放/暂停
                    controlPlayStatus();
                    break;
                case R.id.epl_local_rotate_container://模式选择
                    if (!EPNoFastClickUtils.isFastClick()) {
                        showPopuwindow();
                    }
                    break;
                case R.id.ep_img_local_img_rotate://模式选择
                    if (!EPNoFastClickUtils.isFastClick()) {
                        showPopuwindow();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * Toggles pause and resume on the handler thread, so isPlay is read and flipped in the same
     * order as the progress updates; the icon change is sent back to the UI thread.
     */
    private void controlPlayStatus(){
        if(localHandler != null){
            localHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(isPlay){
                        if(simplePlayer != null){
                            simplePlayer.pause();
                        }
                        isPlay = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                img_localPlay.setBackground(getResources().getDrawable(R.drawable.ep_img_pause));
                            }
                        });
                    }else{
                        if(simplePlayer != null){
                            simplePlayer.resume();
                        }
                        isPlay = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                img_localPlay.setBackground(getResources().getDrawable(R.drawable.ep_img_play));
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Runs on the main thread: flips isLoop, swaps the icon and passes the flag to the player;
     * onComplete reads isLoop to decide whether the end of the file counts as a pause.
     */
    private void controlPlayLoop(){
        if (isLoop){
            img_loop.setBackground(getResources().getDrawable(R.drawable.ep_img_loop_disable));
            isLoop = false;
        }else {
            img_loop.setBackground(getResources().getDrawable(R.drawable.ep_img_loop));
            isLoop = true;
        }
        if (simplePlayer != null){
            simplePlayer.setPlayLoop(isLoop);
        }
    }

    /**
     * Switches the SDK render mode and sets the matching icon, on the bottom bar's button in video
     * mode or on the standalone icon otherwise.
     */
    @Override
    public void onModeClick(EPModeWindowView.MODE_ENUM mode) {
        switch (mode) {

            // Restores the ball type and the same range that init() sets, so leaving another mode
            // returns to the start view.
            case NORMAL_MODE:
                BrinovioRenderSDK.getInstace().renderBallType();
                BrinovioRenderSDK.getInstace().renderSetBallPosRange(1, 4, 3); //球体范围
                mVideoView.disableSensor();
                if(isVideo){
                    img_rotate_btn.setBackground(getResources().getDrawable(R.drawable.one_screen));
                }else{
                    loclImgRotate.setBackground(getResources().getDrawable(R.drawable.big_one_icon));
                }
                break;
            case WIDE_MODE:
                BrinovioRenderSDK.getInstace().renderWideScreen();
                mVideoView.disableSensor();
                if(isVideo){
                    img_rotate_btn.setBackground(getResources().getDrawable(R.drawable.wide_mode_icon));
                }else{
                    loclImgRotate.setBackground(getResources().getDrawable(R.drawable.big_widescreen_icon));
                }
                break;
            case PLANET_MODE:
                BrinovioRenderSDK.getInstace().renderSmallPlant();
                mVideoView.disableSensor();
                if(isVideo){
                    img_rotate_btn.setBackground(getResources().getDrawable(R.drawable.planet_mode_icon));
                }else{
                    loclImgRotate.setBackground(getResources().getDrawable(R.drawable.big_planet_icon));
                }
                break;
            // VR is the one mode that turns on the video view's sensor; each of the other three
            // turns it off.
            case VR_MODE:
                BrinovioRenderSDK.getInstace().renderVR();
                mVideoView.setSensorEnable();
                if(isVideo){
                    img_rotate_btn.setBackground(getResources().getDrawable(R.drawable.vr_mode_icon));
                }else{
                    loclImgRotate.setBackground(getResources().getDrawable(R.drawable.big_vr_icon));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCancelClick() {
        if(modeWindowView != null){
            if(modeWindowView.isShowing()){
                modeWindowView.dismiss();
            }
        }
        if(isVideo){
            if(local_bottom.getVisibility() == View.GONE){
                local_bottom.setVisibility(View.VISIBLE);
            }
        }else{
            if(loclImgRotate.getVisibility() == View.GONE){
                loclImgRotate.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onYuvData(byte[] yuvdata, int streamNO, int width, int height) {
        // Frames are passed to the SDK with their size only while allowPush is true; frames that
        // arrive while paused are dropped, not queued.
        if(allowPush){
            BrinovioRenderSDK.getInstace().renderTranslateYUVData(yuvdata,width,height);
        }
    }

    /**
     * Each tap toggles the chrome with the slide animations built in init(): the title goes up and
     * the bottom bar or rotate icon goes down.
     */
    @Override
    public void ScreenTouch(boolean isTouch) {
        // local_title is assigned in init() after the animations, so a null title means init() has
        // not run and there is nothing to toggle.
        if(local_title == null) return;
        if(isVideo){
            if (isShowBar){
                local_title.startAnimation(mHiddenAction);
                local_bottom.startAnimation(mHiddenActionTwo);
                local_title.setVisibility(View.GONE);
                local_bottom.setVisibility(View.GONE);
                isShowBar = false;
            }else {
                local_title.startAnimation(mShowAction);
                local_bottom.startAnimation(mShowActionTwo);
                local_title.setVisibility(View.VISIBLE);
                local_bottom.setVisibility(View.VISIBLE);
                isShowBar = true;
            }
        }else{
            if (isShowBar){
                local_title.startAnimation(mHiddenAction);
                loclImgRotate.startAnimation(mHiddenActionTwo);
                local_title.setVisibility(View.GONE);
                loclImgRotate.setVisibility(View.GONE);
                isShowBar = false;
            }else {
                local_title.startAnimation(mShowAction);
                loclImgRotate.startAnimation(mShowActionTwo);
                local_title.setVisibility(View.VISIBLE);
                loclImgRotate.setVisibility(View.VISIBLE);
                isShowBar = true;
            }
        }
    }

    @Override
    public void onSurfaceDestory() {

    }

    /**
     * Passes the new surface size to the SDK on the handler thread, the same thread that sets the
     * surface in onSurfaceCreated.
     */
    @Override
    public void onSurfaceChanged(final int width, final int height) {
        if(localHandlerThread != null && localHandler != null){
            localHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mVideoView != null){
                        BrinovioRenderSDK.getInstace().renderSetSurfaceViewSize(width, height);
                    }
                }
            });
        }
    }

    @Override
    public void onSurfaceCreated(final IRenderView.ISurfaceHolder holder) {
        if(localHandlerThread != null && localHandler != null){
            localHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mVideoView != null){
                        // The Surface is forwarded only when the holder, its SurfaceHolder and the
                        // Surface are all present.
                        if(holder != null && holder.getSurfaceHolder() != null && holder.getSurfaceHolder().getSurface() != null){
                            BrinovioRenderSDK.getInstace().renderSetSurfaceView(holder.getSurfaceHolder().getSurface());
                        }
                    }
                }
            });
        }
    }

    /**
     * Creates the mode window once and reuses it; it hides the bottom bar or the rotate icon,
     * which onCancelClick brings back, and shows the window anchored at the bottom centre of the
     * title include.
     */
    private void showPopuwindow() {
        if (modeWindowView == null){
            modeWindowView = new EPModeWindowView(this);
        }
        if(isVideo){
            local_bottom.setVisibility(View.GONE);
        }else{
            loclImgRotate.setVisibility(View.GONE);
        }
        modeWindowView.showAtLocation(findViewById(R.id.epr_include_local_play_title), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
    }
}
