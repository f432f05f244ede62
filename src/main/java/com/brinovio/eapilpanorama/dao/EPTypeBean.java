/*
 * A picker entry whose id and name are fixed at construction. Only the checked flag changes,
 * starting false, and id has no getter.
 */
package com.brinovio.eapilpanorama.dao;

/**
 * 底部选择器的一项: 序号, 显示的名称, 是否为当前选中项
 */
public class EPTypeBean {

    private int id;
    private String name;
    private boolean nowChecked;

    public EPTypeBean(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isNowChecked() {
        return nowChecked;
    }

    public void setNowChecked(boolean nowChecked) {
        this.nowChecked = nowChecked;
    }
}
