/*
 * Holds one camera record as seven strings with plain getters and setters and no checks.
 */
package com.brinovio.eapilpanorama.dao;

/**
 * 服务器上的摄像机: 自己的 (sharecode 为空) 或别人分享的
 */
public class LangTaoCameraInfoDao {

    /**
     * uuid and gid are separate ids. BrinovioAlarmPushTools and EPDownLoadTimeDao key by gid,
     * while the push bodies and request bodies carry uuid.
     */
    private String uuid;
    private String gid;
    private String name;
    private String sharecode;
    private String template;
    /**
     * Kept as raw text; nothing here parses it.
     */
    private String matrix;
    private String type;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSharecode() {
        return sharecode;
    }

    public void setSharecode(String sharecode) {
        this.sharecode = sharecode;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getMatrix() {
        return matrix;
    }

    public void setMatrix(String matrix) {
        this.matrix = matrix;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
