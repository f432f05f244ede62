/*
 * Carries a share code and a camera uuid, both plain strings with getters and setters and no
 * checks.
 */
package com.brinovio.eapilpanorama.dao;

/**
 * 推送 101014: 被移出分享
 */
public class EPShareCode {

    private String sharecode;
    private String uuid;

    public String getSharecode() {
        return sharecode;
    }

    public void setSharecode(String sharecode) {
        this.sharecode = sharecode;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
