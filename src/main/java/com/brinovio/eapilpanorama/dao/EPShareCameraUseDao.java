/*
 * A body holding a share code, a nickname and a camera uuid, each a plain string with a getter and
 * setter and no checks.
 */
package com.brinovio.eapilpanorama.dao;

/**
 * 推送 7/8: 分享码被使用 / 停止分享
 */
public class EPShareCameraUseDao {

    private String sharecode;
    private String nickname;
    private String uuid;

    public String getSharecode() {
        return sharecode;
    }

    public void setSharecode(String sharecode) {
        this.sharecode = sharecode;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
