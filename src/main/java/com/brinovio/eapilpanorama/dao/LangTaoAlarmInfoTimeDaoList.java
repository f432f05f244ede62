/*
 * Groups alarms under one date. alarmDate becomes the row title in EPAlarmVideoByTimeAdapter, and
 * infoDaos, stored by reference, fills that row's grid.
 */
package com.brinovio.eapilpanorama.dao;

import java.util.List;

/**
 * 一天的报警 (按时间分组的一行), alarmDate 为 "yyyy-MM-dd"
 */
public class LangTaoAlarmInfoTimeDaoList {

    private String alarmDate;
    private List<LangTaoAlarmInfoDao> infoDaos;

    public String getAlarmDate() {
        return alarmDate;
    }

    public void setAlarmDate(String alarmDate) {
        this.alarmDate = alarmDate;
    }

    public List<LangTaoAlarmInfoDao> getInfoDaos() {
        return infoDaos;
    }

    public void setInfoDaos(List<LangTaoAlarmInfoDao> infoDaos) {
        this.infoDaos = infoDaos;
    }
}
