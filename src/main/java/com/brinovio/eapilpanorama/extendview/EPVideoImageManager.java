/*
 * Produces small preview bitmaps for media paths and keeps them in one in-memory BitmapCache,
 * keyed by path or by a caller-chosen id. A video gets one frame taken with
 * MediaMetadataRetriever, an image file is decoded with a power-of-two sample size, and an
 * already-decoded frame can be shrunk directly. Shrinking keeps the left half of a frame, squeezes
 * it vertically, crops a region near its middle, rotates it for EPNC1, and caches the result.
 * Every entry point reads and writes the same cache, so a key filled by one method is returned by
 * the others.
 */
package com.brinovio.eapilpanorama.extendview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.brinovio.eapilpanorama.core.EPApplication;
import com.brinovio.eapilpanorama.utility.EPConstantValue.DeviceInfoType;

import org.brinovio.master.bitmap.core.BitmapCache;

/**
 *  视频ImageView 静态加载
 *
 */
public class EPVideoImageManager {

    private static EPVideoImageManager _instance = null;
    MediaMetadataRetriever retriever;
    /**
     * Shared by every lookup and store in this class; keys are media paths or the ids given to
     * cacheBitmap.
     */
    private BitmapCache bitmapCache = null;

    private EPVideoImageManager() {
        BitmapCache.ImageCacheParams cacheParams = new BitmapCache.ImageCacheParams(EPApplication.getInstance().getImageCacheDir());
        bitmapCache = new BitmapCache(cacheParams);
        retriever = new MediaMetadataRetriever();
    }

    public static EPVideoImageManager getInstance() {
        if (_instance == null) {
            _instance = new EPVideoImageManager();
        }
        return _instance;
    }

    /**
     * Returns null for a null or empty path. A cache hit is returned as is. On a miss one frame is
     * extracted and passed through small with EPNC1 orientation, and small caches the result under
     * videoPath; a failed read or shrink yields null.
     */
    public Bitmap getThumbBitmap(String videoPath) {
        if (videoPath != null && videoPath.length() != 0) {
            Bitmap bmp = bitmapCache.getBitmapFromMemoryCache(videoPath);
            if (bmp == null) {
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(videoPath);
                    // With no time given, the retriever picks a representative frame; a null frame
                    // skips shrinking and null is returned.
                    bmp = retriever.getFrameAtTime();
                    retriever.release();
                    if (bmp != null) {
                        bmp = small(bmp, videoPath, DeviceInfoType.EPNC1);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            return bmp;

        } else {
            return null;
        }
    }


    /**
     * Decodes the path as an image file, not a video, caches the decoded bitmap under that path
     * and returns it; a file that cannot be decoded gives null and nothing is cached.
     */
    public Bitmap getSamllBitmap(String videoPath) {

        if (videoPath != null && videoPath.length() != 0) {
            Bitmap bmp = bitmapCache.getBitmapFromMemoryCache(videoPath);

            if (bmp == null) {
                try {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass only fills outWidth and outHeight, without allocating pixels,
                    // so the sample size can be chosen before the real decode.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(videoPath, options);
                    options.inSampleSize = calculateInSampleSize(options, 180, 180);
                    options.inJustDecodeBounds = false;
                    Bitmap decodedBitmap = BitmapFactory.decodeFile(videoPath, options);
                    if (decodedBitmap != null) {

                        if (bitmapCache != null) {
                            bitmapCache.addToMemoryCache(videoPath, decodedBitmap);
                        }

                    }
                    return decodedBitmap;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return bmp;

        } else {

            return null;
        }

    }

    /**
     * Takes ownership of image: it is recycled when a shrunk or cached bitmap is returned. When
     * shrinking fails the original image is returned unrecycled.
     */
    public Bitmap getSmallBitmap(Bitmap image, String videoPath, boolean cache, DeviceInfoType deviceInfoType) {
        if (image == null) {
            return null;
        }
        Log.e("SMALL MAP", "width: " + image.getWidth() + " height: " + image.getHeight());

        Bitmap bmp;

        // With cache true, a live cached bitmap wins and image is recycled unused; a recycled
        // entry counts as a miss. With cache false only the lookup is skipped, because small still
        // stores its result under videoPath.
        if (cache) {
            bmp = bitmapCache.getBitmapFromMemoryCache(videoPath);

            if (bmp == null || bmp.isRecycled()) {
                try {
                    bmp = small(image, videoPath, deviceInfoType);
                    if (bmp == null) {
                        bmp = image;
                    } else if (image != null && !image.isRecycled()) {
                        image.recycle();
                    }
                } catch (Exception e) {
                    bmp = image;
                }

            } else {
                if (image != null && !image.isRecycled()) {
                    image.recycle();
                }

            }
        } else {
            try {
                bmp = small(image, videoPath, deviceInfoType);
                if (bmp == null) {
                    bmp = image;
                } else if (image != null && !image.isRecycled()) {
                    image.recycle();
                }
            } catch (Exception e) {
                bmp = image;
            }

        }
        return bmp;
    }

    //截取双镜头画面
    public Bitmap[] getSmallBitmap(Bitmap image, DeviceInfoType deviceInfoType) {
        // Returns a two-element array: index 0 from the left half, 1 from the right, either null
        // if that half failed; image itself is neither recycled nor cached.
        if (image == null) {
            return null;
        }
        Log.e("SMALL MAP", "width: " + image.getWidth() + " height: " + image.getHeight());
        Bitmap resized = null;
        Bitmap dstbmp0 = null;
        Bitmap dstbmp1 = null;
        Bitmap tempCrop0 = null;
        Bitmap tempCrop1 = null;

        float ratio = 0.58641976f;

        Bitmap[] bitmaps = new Bitmap[2];
        Matrix mw = new Matrix();
        mw.postScale(0.9f, 0.9f * ratio);
        // The left half is scaled by 0.9 across and 0.9 times ratio down, then its central quarter
        // is cropped: for a 2000x1000 frame, 900 by about 528 becomes 450 by about 264 at (225,
        // 132).
        try {

            //width/2  的位置
            resized = Bitmap.createBitmap(image, 0, 0, image.getWidth() / 2, image.getHeight(), mw, true);
            //截取圆
            tempCrop0 = Bitmap.createBitmap(resized, resized.getWidth() / 4, resized.getHeight() / 4, resized.getWidth() / 2, resized.getHeight() / 2);

            Matrix mv = new Matrix();
            // For EPNC1 the left crop turns -90 degrees and the right one +90; other types stay
            // unrotated.
            if (deviceInfoType != null && deviceInfoType == DeviceInfoType.EPNC1) {
                mv.setRotate(-90, tempCrop0.getWidth() / 2f, tempCrop0.getHeight() / 2f);
            }

            dstbmp0 = Bitmap.createBitmap(tempCrop0, 0, 0, tempCrop0.getWidth(), tempCrop0.getHeight(), mv, true);
            resized.recycle();
            if (tempCrop0 != dstbmp0)
                tempCrop0.recycle();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike; the crop is kept only when createBitmap handed it
            // back as the result.
            if (tempCrop0 != null && tempCrop0 != dstbmp0)
                tempCrop0.recycle();
            if (resized != null)
                resized.recycle();

            bitmaps[0] = dstbmp0;
        }


        try {
            resized = Bitmap.createBitmap(image, image.getWidth() / 2, 0, image.getWidth() / 2, image.getHeight(), mw, true);
            //截取圆
            tempCrop1 = Bitmap.createBitmap(resized, resized.getWidth() / 4, resized.getHeight() / 4, resized.getWidth() / 2, resized.getHeight() / 2);

            Matrix mv = new Matrix();
            if (deviceInfoType != null && deviceInfoType == DeviceInfoType.EPNC1) {
                mv.setRotate(90, tempCrop1.getWidth() / 2f, tempCrop1.getHeight() / 2f);
            }

            dstbmp1 = Bitmap.createBitmap(tempCrop1, 0, 0, tempCrop1.getWidth(), tempCrop1.getHeight(), mv, true);
            resized.recycle();
            if (tempCrop1 != dstbmp1)
                tempCrop1.recycle();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (tempCrop1 != null && tempCrop1 != dstbmp1)
                tempCrop1.recycle();
            if (resized != null)
                resized.recycle();

            bitmaps[1] = dstbmp1;
        }

        return bitmaps;
    }

    /**
     * Ids share the path key space, so an id equal to a path replaces that path's entry.
     */
    public void cacheBitmap(String gid, Bitmap bmp) {
        bitmapCache.addToMemoryCache(gid, bmp);
    }

    public Bitmap getCahcedBitmap(String gid) {

        if (gid != null && !gid.isEmpty()) {
            return bitmapCache.getBitmapFromMemoryCache(gid);
        }
        return null;
    }

    /**
     * Returns the largest power of two that keeps both halved sides above the request. Example:
     * 1000x800 against 180x180 halves to 500x400; 2 gives 250x200, both above, so the loop moves
     * to 4, where 125 is not, and 4 is returned, decoding to 250x200. Unknown sizes give 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Keeps the left half, scales its height by ratio, crops from one sixth of each side a region
     * 19/30 of its size, and rotates EPNC1 crops -90 degrees; image is not recycled here. Example:
     * 2000x1000 gives a 1000 by about 586 half and a 633 by 371 crop at (166, 97), which EPNC1
     * turns into 371 by 633.
     */
    private Bitmap small(Bitmap image, String videoPath, DeviceInfoType deviceInfoType) {
        Bitmap resized = null;
        Bitmap dstbmp = null;
        Bitmap tempCrop = null;
        if (image == null) {
            return null;
        }
        try {
            Matrix mw = new Matrix();
            float ratio = 0.58641976f;
            mw.postScale(1f, 1f * ratio);
            resized = Bitmap.createBitmap(image, 0, 0, image.getWidth() / 2, image.getHeight(), mw, true);
            //截取圆
            tempCrop = Bitmap.createBitmap(resized, resized.getWidth() / 6, resized.getHeight() / 6, resized.getWidth()*19 / 30, resized.getHeight()*19 / 30);

            Matrix mv = new Matrix();
            if (deviceInfoType != null && deviceInfoType == DeviceInfoType.EPNC1) {
                mv.setRotate(-90, tempCrop.getWidth() / 2f, tempCrop.getHeight() / 2f);
            }

            dstbmp = Bitmap.createBitmap(tempCrop, 0, 0, tempCrop.getWidth(), tempCrop.getHeight(), mv, true);
            resized.recycle();
            // Without a rotation createBitmap may hand back tempCrop itself, which is then the result.
            if (tempCrop != dstbmp)
                tempCrop.recycle();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (tempCrop != null && tempCrop != dstbmp)
                tempCrop.recycle();
            if (resized != null)
                resized.recycle();

            // Only a successful result is cached, whatever cache flag the caller passed.
            if (dstbmp != null && bitmapCache != null) {
                bitmapCache.addToMemoryCache(videoPath, dstbmp);
            }
        }

        return dstbmp;
    }


}
