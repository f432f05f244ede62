/*
 * Receives custom push messages, parses the JSON envelope and then the inner recvMessage JSON
 * chosen by the envelope's code. Most codes are passed on as local broadcasts with uuid or
 * sharecode extras for screens to handle. Code 1 forces a logout only when the pushed token
 * matches the current one, and codes 7 and 101014 also show a toast. Other actions, unknown codes
 * and empty messages are ignored.
 */
package com.brinovio.eapilpanorama.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import cn.jpush.android.api.JPushInterface;

import com.brinovio.eapilpanorama.R;
import com.brinovio.eapilpanorama.dao.EPShareCameraUseDao;
import com.brinovio.eapilpanorama.dao.EPShareCode;
import com.brinovio.eapilpanorama.dao.EPUserLogoutDao;
import com.brinovio.eapilpanorama.dao.BrinovioDeviceStateDao;
import com.brinovio.eapilpanorama.dao.BrinovioPushDao;
import com.brinovio.eapilpanorama.dao.LangTaoCameraInfoDao;
import com.brinovio.eapilpanorama.utility.EPUtilsClass;
import com.brinovio.eapilpanorama.utility.ShowToast;
import com.google.gson.Gson;

import java.util.List;

import org.brinovio.master.core.EPActivityManager;

/**
 * 极光推送的消息接收器
 */

public class EPBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only custom-message pushes are handled, and every other action falls through.
        if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            // This assumes the intent carries extras. A missing bundle would throw here.
            String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
            if (message == null || message.isEmpty()){
                return;
            }
            Gson gson = new Gson();
            // Gson throws on malformed text, and nothing here catches it.
            BrinovioPushDao brinovioPushDao = gson.fromJson(message, BrinovioPushDao.class);
            if (brinovioPushDao == null
                    || brinovioPushDao.getRecvMessage() == null
                    || brinovioPushDao.getRecvMessage().isEmpty()){
                return;
            }
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(EPApplication.getInstance().getApplicationContext());
            // recvMessage is a second JSON string, and each case parses it into its own type.
            switch(brinovioPushDao.getCode()){
                case 1: {
                    EPUserLogoutDao epUserLogoutDao = gson.fromJson(brinovioPushDao.getRecvMessage(), EPUserLogoutDao.class);
                    // A logout push for another session's token is ignored. This compares
                    // getToken() with the current token, so a payload without a token would throw.
                    if (!epUserLogoutDao.getToken().equals(EPUtilsClass.getToken())){
                        break;
                    }
                    //当前token被注销 强制登出
                    EPUtilsClass.forceToLogout();
                    break;
                }

                case 2:{
                    BrinovioDeviceStateDao brinovioDeviceStateDao = gson.fromJson(brinovioPushDao.getRecvMessage(), BrinovioDeviceStateDao.class);
                    Intent stateIntent = new Intent();
                    stateIntent.setAction("EP_MESSAGE_DEVICE_STATE_CHANGE");
                    stateIntent.putExtra("uuid", brinovioDeviceStateDao.getUuid());
                    // "state" carries the code from the inner message, not the envelope's code.
                    stateIntent.putExtra("state", brinovioDeviceStateDao.getCode());
                    localBroadcastManager.sendBroadcast(stateIntent);
                    break;
                }

                case 5:{
                    //被提示已经绑定
                    BrinovioDeviceStateDao brinovioDeviceStateDao = gson.fromJson(brinovioPushDao.getRecvMessage(), BrinovioDeviceStateDao.class);
                    Intent devBindIntent = new Intent();
                    devBindIntent.setAction("EP_MESSAGE_DEVICE_HAS_BINDED");
                    devBindIntent.putExtra("uuid", brinovioDeviceStateDao.getUuid());
                    localBroadcastManager.sendBroadcast(devBindIntent);
                    break;
                }
                case 6:{
                    //主界面需要终止剩下的查询
                    Intent unknownIntent = new Intent();
                    unknownIntent.setAction("EP_MESSAGE_DEVICE_UNKNOWN");

                    localBroadcastManager.sendBroadcast(unknownIntent);
                    break;
                }
                case 7:{
                    Intent shareCodeUsedIntent = new Intent();
                    shareCodeUsedIntent.setAction("EP_SHARE_CODE_HAS_USED");
                    // The broadcast goes out before the payload is parsed. The toast is shown only
                    // when some activity is current.
                    localBroadcastManager.sendBroadcast(shareCodeUsedIntent);
                    //分享码已被使用
                    EPShareCameraUseDao shareCameraUseDao = gson.fromJson(brinovioPushDao.getRecvMessage(), EPShareCameraUseDao.class);
                    EPActivityManager mEPActivityManager = EPActivityManager.getActivityManager();
                    if (mEPActivityManager.getCurrentActivity() != null){
                        String text = EPApplication.getInstance().getString(R.string.ep_tx_share_stop);
                        // The format string receives the sharecode first and the nickname second.
                        String show = String.format(text, shareCameraUseDao.getSharecode(), shareCameraUseDao.getNickname());
                        ShowToast.makeTextAnim(context, show, 2000, R.style.anim_view, R.drawable.ep_shape_toast__bg);
                    }
                    break;
                }
                case 8:{
                    //主界面刷新分享摄像机
                    Intent stopShareIntent = new Intent();
                    stopShareIntent.setAction("EP_MESSAGE_STOP_SHARE");
                    EPShareCameraUseDao epShareCameraUseDao = gson.fromJson(brinovioPushDao.getRecvMessage(), EPShareCameraUseDao.class);
                    stopShareIntent.putExtra("uuid", epShareCameraUseDao.getUuid());

                    localBroadcastManager.sendBroadcast(stopShareIntent);
                    break;
                }
                case 101014:{
                    //被拉出小组去
                    EPShareCode epShareCode = gson.fromJson(brinovioPushDao.getRecvMessage(), EPShareCode.class);
                    Intent removeFromShareIntent = new Intent();
                    removeFromShareIntent.setAction("EP_MESSAGE_REMOVE_FROM_SHARE");

                    removeFromShareIntent.putExtra("sharecode", epShareCode.getSharecode());
                    removeFromShareIntent.putExtra("uuid", epShareCode.getUuid());
                    localBroadcastManager.sendBroadcast(removeFromShareIntent);
                    // Stays empty if no camera matches, and the toast is still shown with a blank
                    // name.
                    String name = "";
                    List<LangTaoCameraInfoDao> list = EPApplication.getInstance().getGlobalInfoList();
                    // The loop does not stop at a match, so the last match wins. For example,
                    // cameras A (no sharecode), B ("x") and C ("x") with a pushed "x" give C's
                    // name.
                    for (LangTaoCameraInfoDao camera: list) {
                        // A camera without a sharecode (one of the user's own) is skipped.
                        if(camera.getSharecode() == null || epShareCode.getSharecode() == null){
                            continue;
                        }
                        if(camera.getSharecode().equals(epShareCode.getSharecode())){
                            name = camera.getName();
                        }
                    }
                    String text = context.getResources().getString(R.string.ep_tx_share_remove);
                    String show = String.format(text, name);
                    ShowToast.makeTextAnim(context, show, 2000, R.style.anim_view, R.drawable.ep_shape_toast__bg);
                    break;
                }
            }
        }
    }


}
