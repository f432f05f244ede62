/*
 * Sends the phone's wifi credentials to a camera by sound, then moves to the screen that waits for
 * the camera. onResume reads the current SSID and the password saved for it. Pressing send builds
 * a JSON of ssid, password and token, turns it into tones with sound, and plays them with play on
 * the app executor. The send button stays disabled during playback, and the waiting screen opens
 * with the same devType only after playback ends.
 */
package com.brinovio.eapilpanorama.ui;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.component.EPClearEditText;
import com.brinovio.eapilpanorama.core.EPApplication;
import com.brinovio.eapilpanorama.utility.EPCommonMethod;
import com.brinovio.eapilpanorama.utility.EPUtilsClass;
import com.brinovio.eapilpanorama.utility.ShowToast;
import com.brinovio.eapilpanorama.utility.utils.EPNavHelpUtils;
import com.brinovio.eapilpanorama.utility.utils.EPNoFastClickUtils;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.brinovio.master.BrinovioActivity;
import org.brinovio.master.annotation.view.ViewInject;
import org.brinovio.master.utils.EPPriorityExecutor;

/**
 * 声波配网: 用声音把 wifi 名称, 密码与用户 token 发给摄像机, 然后等待摄像机注册
 */
public class EPActivityAddDevSound extends BrinovioActivity {

    /** 16 kHz 单声道 16 位; 每个半字节 n 为 50 ms 的 1000 + 200 * n Hz 单音, 高半字节在前 */
    private static final int SAMPLE_RATE = 16000;
    /**
     * Each tone lasts 50 ms at 16000 samples per second, which gives 16000 * 0.05 = 800 samples.
     */
    private static final int TONE_SAMPLES = 800;

    @ViewInject(id = R.id.ep_lr_qr_left, click = "onClick")
    RelativeLayout btn_back;
    @ViewInject(id = R.id.ep_lr_qr_right)
    RelativeLayout btn_cancel;
    @ViewInject(id = R.id.ep_tx_chodev_middle)
    TextView tx_middle_title;
    @ViewInject(id = R.id.ep_tx_sound_wifi_name)
    TextView tx_wifi_name;
    @ViewInject(id = R.id.ep_edit_sound_wifi_password)
    EPClearEditText edit_wifi_pwd;
    @ViewInject(id = R.id.ep_btn_sound_send, click = "onClick")
    Button btn_send;

    private String deviceType;
    /**
     * An empty value means no wifi connection was found, and it blocks sending.
     */
    private String wifi_ssid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ep_activity_add_dev_sound);
        EPNavHelpUtils.initState(this);
        tx_middle_title.setText(R.string.ep_tx_device_add);
        btn_cancel.setVisibility(View.GONE);
        deviceType = getIntent().getStringExtra("devType");
    }

    @Override
    protected void onResume() {
        super.onResume();
        wifi_ssid = "";
        if (EPCommonMethod.isWifiConnected(this)) {
            // Strips one leading and one trailing double quote, so a value written with quotes
            // around Home becomes Home.
            wifi_ssid = EPUtilsClass.getConnectWifiSsid(this).replaceAll("^\"|\"$", "");
            edit_wifi_pwd.setText(EPUtilsClass.getWifiStorage(wifi_ssid));
        }
        tx_wifi_name.setText(wifi_ssid);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ep_lr_qr_left:
                finish();
                break;
            case R.id.ep_btn_sound_send:
                if (EPNoFastClickUtils.isFastClick()) {
                    break;
                }
                if (wifi_ssid.isEmpty()) {
                    ShowToast.makeTextAnim(this, R.string.ep_tx_wifi_input_error, 2000, R.style.anim_view, R.drawable.ep_shape_toast__bg);
                    break;
                }
                final String password = edit_wifi_pwd.getText().toString().trim();
                // The trimmed password is saved for this SSID before sending, so the next visit
                // fills it in.
                EPUtilsClass.setWifiStorage(wifi_ssid, password);
                // LinkedHashMap keeps the JSON keys in the order ssid, password, token.
                Map<String, String> content = new LinkedHashMap<>();
                content.put("ssid", wifi_ssid);
                content.put("password", password);
                content.put("token", EPUtilsClass.getToken());
                // The samples are built on the UI thread before playback starts, at 3200 bytes per
                // UTF-8 byte of text.
                final byte[] pcm = sound(new Gson().toJson(content));
                // Disabling the button stops a second press from starting overlapping playback; it
                // is re-enabled on the UI thread once playback ends.
                btn_send.setEnabled(false);
                EPApplication.getInstance().getExecutor().execute(new EPPriorityExecutor.EPPriorityRunnable(EPPriorityExecutor.EPRunnablePriority.HIGH, new Runnable() {
                    @Override
                    public void run() {
                        // This blocks the worker until every sample is written, which is why it
                        // runs off the UI thread.
                        play(pcm);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btn_send.setEnabled(true);
                                Intent intent = new Intent(EPActivityAddDevSound.this, EPConWiWattingActivity.class);
                                intent.putExtra("devType", deviceType);
                                startActivity(intent);
                            }
                        });
                    }
                }));
                break;
        }
    }

    private static byte[] sound(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // Each byte gives two tones of 800 samples each, at 2 bytes per sample, so every UTF-8
        // byte takes 3200 bytes, or 100 ms of sound.
        byte[] pcm = new byte[data.length * 2 * TONE_SAMPLES * 2];
        int p = 0;
        for (byte b : data) {
            for (int nibble : new int[]{(b >> 4) & 15, b & 15}) {
                // Example: '{' is 0x7B, so the high nibble 7 gives 1000 + 1400 = 2400 Hz and the
                // low nibble 11 gives 3200 Hz. All tones lie between 1000 and 4000 Hz, below half
                // the sample rate.
                double step = 2 * Math.PI * (1000 + 200 * nibble) / SAMPLE_RATE;
                for (int i = 0; i < TONE_SAMPLES; i++) {
                    // An amplitude of 16000 stays within the 16-bit range, and the phase restarts
                    // at 0 for each tone.
                    short s = (short) (Math.sin(step * i) * 16000);
                    // The low byte comes first, which is the little-endian order of 16-bit PCM.
                    pcm[p++] = (byte) s;
                    pcm[p++] = (byte) (s >> 8);
                }
            }
        }
        return pcm;
    }

    /** 播放完 (写完) 才返回 */
    private static void play(byte[] pcm) {
        int buffer = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(buffer, 4096), AudioTrack.MODE_STREAM);
        track.play();
        track.write(pcm, 0, pcm.length);
        track.stop();
        track.release();
    }
}
