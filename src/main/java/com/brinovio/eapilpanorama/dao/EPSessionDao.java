/*
 * id is a plain int that defaults to 0, so the row id has to be set explicitly.
 */
package com.brinovio.eapilpanorama.dao;

/**
 * 用户的 sync-token (数据库表, id 为 1)
 */
public class EPSessionDao {

    private int id;
    private String session;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }
}
