/*
 * Keeps the message body as raw text; turning recvMessage into one of the push body classes is
 * left to the reader.
 */
package com.brinovio.eapilpanorama.dao;

/**
 * 推送消息: code 与内层 JSON 字符串
 */
public class BrinovioPushDao {

    private int code;
    private String recvMessage;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getRecvMessage() {
        return recvMessage;
    }

    public void setRecvMessage(String recvMessage) {
        this.recvMessage = recvMessage;
    }
}
