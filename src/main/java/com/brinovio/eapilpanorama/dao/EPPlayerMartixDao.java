package com.brinovio.eapilpanorama.dao;

/**
 * 摄像机的安装方向: 正装 (朝上) 或倒装
 */
public class EPPlayerMartixDao {

    private boolean upforward = true;

    public boolean isUpforward() {
        return upforward;
    }
}
