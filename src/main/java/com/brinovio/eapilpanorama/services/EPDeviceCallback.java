/*
 * Forwards a device session's firmware callbacks to whatever target() returns at that moment, and
 * drops them while it returns null. A volatile upgrading flag gates the progress and failure
 * reports. startUpgrade raises the flag, and stopUpgrade or any upgrade result clears it. Version
 * and status events pass through regardless of the flag.
 */
package com.brinovio.eapilpanorama.services;

import com.langtao.gsdk.controller.LTDeviceController;
import com.langtao.gsdk.entry.FirmwareVersionBean;
import com.langtao.gsdk.protocol._TLV_V_VersionProgressResponse;

/**
 * 设备控制会话中两个服务共有的固件部分: 固件版本与升级状态, 进度, 结果交给服务当前的回调;
 * 升级包已交给设备或不升级之后不再报告升级进度与结果
 */
abstract class EPDeviceCallback implements LTDeviceController.DeviceCallBack {

    private volatile boolean upgrading;

    /**
     * 服务当前的回调, 未设置时为 null
     */
    abstract EPRemoteDeviceInfoService.EPDeviceInfoCallback target();

    void startUpgrade(LTDeviceController device) {
        // Set before the device call, so progress that arrives at once is not dropped.
        upgrading = true;
        device.startUpgrade();
    }

    void stopUpgrade() {
        upgrading = false;
    }

    @Override
    public void onUpgradeStatus(int status) {
        EPRemoteDeviceInfoService.EPDeviceInfoCallback c = target();
        if (c != null) {
            c.onUpgradeStatus(status);
        }
    }

    @Override
    public void onFirmwareVersion(FirmwareVersionBean version) {
        EPRemoteDeviceInfoService.EPDeviceInfoCallback c = target();
        if (c != null) {
            c.onDeviceInfo(version);
        }
    }

    @Override
    public void onUpgradeProgress(_TLV_V_VersionProgressResponse progress) {
        EPRemoteDeviceInfoService.EPDeviceInfoCallback c = target();
        if (c != null && upgrading) {
            c.onUpgradeProgress(progress);
        }
    }

    @Override
    public void onUpgradeResult(int code) {
        EPRemoteDeviceInfoService.EPDeviceInfoCallback c = target();
        // Code 0 reports nothing. The flag is cleared either way, so later progress and results
        // are ignored until the next startUpgrade.
        if (c != null && upgrading && code != 0) {
            c.onUpgradeFailed(code);
        }
        upgrading = false;
    }
}
