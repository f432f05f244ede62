/*
 * An immutable pair of a bitmap and a file path, fixed at construction; the bitmap itself is
 * shared, not copied.
 */
package com.brinovio.eapilpanorama.dao;

import android.graphics.Bitmap;

/**
 * 截图结果: 缩略图与保存的文件
 */
public class EPCutImageDao {

    private final Bitmap bitmap;
    private final String filePath;

    public EPCutImageDao(Bitmap bitmap, String filePath) {
        this.bitmap = bitmap;
        this.filePath = filePath;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getFilePath() {
        return filePath;
    }
}
