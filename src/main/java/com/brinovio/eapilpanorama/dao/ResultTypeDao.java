/*
 * Single-int reply holder; a code that was never set reads as 0, the success value.
 */
package com.brinovio.eapilpanorama.dao;

/**
 * 服务器的通用应答: code 0 为成功
 */
public class ResultTypeDao {

    private int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
