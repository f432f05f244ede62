/*
 * A response holding a code and a list of sharing users, each exposing only a name. All fields
 * have getters only, so nothing in this class sets them.
 */
package com.brinovio.eapilpanorama.dao;

import java.util.List;

/**
 * 摄像机的分享用户 (queryCameraShareInfo 的应答)
 */
public class EPShareCaremaInfo {

    private int code;
    private List<ShareCaremaInfo> usergroup;

    public int getCode() {
        return code;
    }

    public List<ShareCaremaInfo> getUsergroup() {
        return usergroup;
    }

    public static class ShareCaremaInfo {
        private String name;

        public String getName() {
            return name;
        }
    }
}
