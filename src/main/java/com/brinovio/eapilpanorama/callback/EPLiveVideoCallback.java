/*
 * Receives what a live or playback session reports, from connection changes and raw audio and
 * video frames to history search results and control replies. Device information arrives through
 * the inherited EPDeviceInfoCallback methods.
 */
package com.brinovio.eapilpanorama.callback;

import com.brinovio.eapilpanorama.dao.LangTaoHisDao;
import com.brinovio.eapilpanorama.dao.LangTaoResultDao;
import com.brinovio.eapilpanorama.services.EPRemoteDeviceInfoService;

import java.util.List;

import glnk.client.GlnkStreamFormat;
import glnk.client.GlnkSwitchRespFormat;

/**
 * 实时/历史播放服务 (EPRemoteSearchService) 的回调, 在服务的工作线程上调用; 固件与设备状态部分同设备设置服务
 */
public interface EPLiveVideoCallback extends EPRemoteDeviceInfoService.EPDeviceInfoCallback {

    void onConnected(int mode, String ip, int port);

    /**
     * @param errcode -20 为主动断开
     */
    void onDisconnected(int errcode);

    void onAVStreamFormat(GlnkStreamFormat format);

    /**
     * isIFrame marks a key frame, where a decoder can start or resync.
     */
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

    /**
     * This is a boxed Boolean, so implementations should allow for null.
     */
    void onSetResResult(Boolean isSuccess);

    /**
     * @param commond 7 为历史回放定位完成
     */
    void onSeekCtlResult(int result, int commond);

    void onSwitchRespCallback(GlnkSwitchRespFormat switchRespFormat);

    void onTalkingChannelCreated(boolean isSuccess, int audiofmt, int audioChannels, int audioSampleRate, int audioBitsPerSample);
}
