/*
 * Captures the renderer's current frame to a temporary BMP in the image cache directory. It
 * re-encodes the frame as a full-size JPEG and a 160-pixel-wide thumbnail in the output directory,
 * then reports to the given Handler. Both JPEGs share the name ep_ plus the current millisecond
 * time. A message is sent whether or not the capture worked, and on success it carries the
 * thumbnail and the full image path.
 */
package com.brinovio.eapilpanorama.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.brinovio.eapilpanorama.core.EPApplication;
import com.brinovio.eapilpanorama.dao.EPCutImageDao;
import com.brinovio.lib.BrinovioRenderSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 截图: 把渲染器当前的画面存为相册图片 ep_<时间>.jpg 与缩略图 ep_<时间>_mini.jpg (相册只列出名字含 ep_ 的图片);
 * 成功发 what=1 (EPCutImageDao), 失败发 what=2
 */
public class EPImageRunnable implements Runnable {

    private static final int MINI_WIDTH = 160;
    private final Handler resultHandler;

    public EPImageRunnable(Handler resultHandler) {
        this.resultHandler = resultHandler;
    }

    @Override
    public void run() {
        String name = "ep_" + System.currentTimeMillis();
        File dir = new File(EPApplication.getInstance().getImageFileDirOut());
        File screen = new File(EPApplication.getInstance().getImageCacheDir(), name + ".bmp");
        Message message = Message.obtain();
        // Starts as failure, so a null decode, an exception or any other exit without success
        // reports what=2.
        message.what = 2;
        try {
            BrinovioRenderSDK.getInstace().renderSaveScreenShot(screen.getPath());
            Bitmap bitmap = BitmapFactory.decodeFile(screen.getPath());
            if (bitmap != null) {
                File image = new File(dir, name + ".jpg");
                save(bitmap, image);
                // Keeps the aspect ratio: a 1920x960 capture gives 960*160/1920 = 80 pixels high.
                // The Math.max guards stop a zero width from dividing by zero and keep a zero
                // height away from createScaledBitmap.
                int height = Math.max(1, bitmap.getHeight() * MINI_WIDTH / Math.max(1, bitmap.getWidth()));
                Bitmap mini = Bitmap.createScaledBitmap(bitmap, MINI_WIDTH, height, true);
                save(mini, new File(dir, name + "_mini.jpg"));
                // createScaledBitmap hands back the picture itself when it is already that size
                if (mini != bitmap) {
                    bitmap.recycle();
                }
                message.what = 1;
                message.obj = new EPCutImageDao(mini, image.getPath());
            }
        } catch (IOException | RuntimeException e) {
            message.what = 2;
        } finally {
            // Runs on every path, so the temporary BMP is removed even when decoding or saving
            // throws.
            screen.delete();
        }
        // With a null handler the result is dropped, but the JPEGs already written stay on disk.
        if (resultHandler != null) {
            resultHandler.sendMessage(message);
        }
    }

    /**
     * Writes JPEG at quality 90, and try-with-resources closes the stream even when compress
     * throws.
     */
    private static void save(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
