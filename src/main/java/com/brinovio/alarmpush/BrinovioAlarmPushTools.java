/*
 * Keeps a process-wide set of camera gids in one lazily created instance; its add, remove and
 * clear methods all lock on that instance.
 */
package com.brinovio.alarmpush;

import java.util.HashSet;
import java.util.Set;

/**
 * 摄像机报警推送的订阅: 登录后订阅用户的摄像机, 删除摄像机或登出时取消
 */
public class BrinovioAlarmPushTools {

    private static BrinovioAlarmPushTools instance;
    /**
     * A HashSet, so adding the same gid twice keeps one entry, and removing a gid that is not
     * there changes nothing.
     */
    private final Set<String> gids = new HashSet<>();

    public static synchronized BrinovioAlarmPushTools getInstance() {
        if (instance == null) {
            instance = new BrinovioAlarmPushTools();
        }
        return instance;
    }

    public synchronized void addGid(String gid) {
        gids.add(gid);
    }

    public synchronized void removeGid(String gid) {
        gids.remove(gid);
    }

    public synchronized void removeAllGid() {
        gids.clear();
    }
}
