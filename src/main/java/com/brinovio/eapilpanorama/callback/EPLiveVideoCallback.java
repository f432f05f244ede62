package com.brinovio.eapilpanorama.callback;

import com.brinovio.eapilpanorama.dao.LangTaoHisDao;
import com.brinovio.eapilpanorama.dao.LangTaoResultDao;
import com.langtao.gsdk.entry.FirmwareVersionBean;
import com.langtao.gsdk.protocol._TLV_V_VersionProgressResponse;

import java.util.List;

import glnk.client.GlnkStreamFormat;
import glnk.client.GlnkSwitchRespFormat;

/**
 * 实时/历史播放服务 (EPRemoteSearchService) 的回调, 在服务的工作线程上调用
 */
public interface EPLiveVideoCallback {

    void onConnected(int mode, String ip, int port);

    /**
     * @param errcode -20 为主动断开
     */
    void onDisconnected(int errcode);

    void onAVStreamFormat(GlnkStreamFormat format);

    void onVideoData(byte[] data, int frameIndex, int timestamp, boolean isIFrame);

    void onAudioData(byte[] data, int timestamp);

    /**
     * 已搜索到的全部历史录像: 普通录像与移动侦测录像
     */
    void onHisVideoCallback(List<LangTaoHisDao> videos, List<LangTaoHisDao> motionVideos);

    /**
     * @param isOpened 摄像机是否开机 (未休眠)
     */
    void onCameraCloseStatus(boolean isOpened);

    void onOpenCamerStatus(LangTaoResultDao status);

    void onSetResResult(Boolean isSuccess);

    /**
     * @param commond 7 为历史回放定位完成
     */
    void onSeekCtlResult(int result, int commond);

    void onSwitchRespCallback(GlnkSwitchRespFormat switchRespFormat);

    void onTalkingChannelCreated(boolean isSuccess, int audiofmt, int audioChannels, int audioSampleRate, int audioBitsPerSample);

    /**
     * @param code 17242 为可以读取固件版本
     */
    void onUpgradeStatus(int code);

    void onUpgradeFailed(int code);

    void onDeviceInfo(FirmwareVersionBean sender);

    void onUpgradeProgress(_TLV_V_VersionProgressResponse sender);

    /**
     * 设备状态 JSON, 失败时为 ""
     */
    void onDeviceResult(String transResult);
}
