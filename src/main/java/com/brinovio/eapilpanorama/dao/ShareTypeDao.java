/*
 * The constructor fixes the icon resource, label and platform name, and only getters follow, so a
 * share target cannot change after creation.
 */
package com.brinovio.eapilpanorama.dao;

/**
 * 分享目标: 图标, 显示名称和分享平台名
 */
public class ShareTypeDao {

    private int share_img;
    private String shareName;
    private String platform;

    public ShareTypeDao(int share_img, String shareName, String platform) {
        this.share_img = share_img;
        this.shareName = shareName;
        this.platform = platform;
    }

    public int getShare_img() {
        return share_img;
    }

    public String getShareName() {
        return shareName;
    }

    public String getPlatform() {
        return platform;
    }
}
