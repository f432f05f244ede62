package com.brinovio.eapilpanorama.dao;

/**
 * 报警记录中的一个文件: fileType "2" 为缩略图, "1" 为视频; fileName 为 TF 卡上的路径
 */
public class LangTaoAlarmVideoInfoDao {

    private String fileType;
    private String fileName;

    public String getFileType() {
        return fileType;
    }

    public String getFileName() {
        return fileName;
    }
}
