/*
 * Read-only device reply; without setters, CODE and MSG stay 0 and null unless set reflectively.
 */
package com.brinovio.eapilpanorama.dao;

/**
 * 设备命令的应答 {"CODE":0}, CODE 为 0 表示成功
 */
public class LangTaoResultDao {

    private int CODE;
    private String MSG;

    public int getCODE() {
        return CODE;
    }

    public String getMSG() {
        return MSG;
    }
}
