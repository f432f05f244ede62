/*
 * Shows a preview for a media path in an ImageView that stays square when only one side is fixed.
 * setVideoPath records the path and loads a bitmap through EPVideoImageManager on the
 * application's executor. The worker posts the bitmap with its path to a Handler, which applies it
 * only if the path still matches. init must run before a non-empty path is set, since it creates
 * that handler.
 */
package com.brinovio.eapilpanorama.extendview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.brinovio.eapilpanorama.core.EPApplication;

public class EPVideoImageView extends ImageView {
    private static final float ratio = 1.0f;
    private static final int RECEIVE_BITMAP = 32;

    private ReceiverHandler handler;
    /**
     * Drawable resource shown for an empty path; 0 means none is set.
     */
    private int defaultImage = 0;
    private String videoPath;

    public EPVideoImageView(Context context) {
        super(context);
    }

    public EPVideoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EPVideoImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EPVideoImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void init(int defaultImage) {
        this.defaultImage = defaultImage;
        // A Handler built with no looper binds to the calling thread, so init belongs on the UI
        // thread for setImageBitmap to run there.
        handler = new ReceiverHandler();
        setImageResource(defaultImage);
    }

    private class ReceiverHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // A null bitmap is ignored, so the default image stays visible when loading fails; so is
            // the late result of a path that this view no longer shows.
            if (msg.what == RECEIVE_BITMAP && msg.obj != null && msg.getData().getString("path").equals(videoPath)) {
                setImageBitmap((Bitmap) msg.obj);
            }
            super.handleMessage(msg);
        }
    }

    public void setVideoPath(final String videoPath, boolean video) {
        // Stored before loading starts so that a later result for an earlier path is discarded by
        // the handler.
        this.videoPath = videoPath;
        if (videoPath == null || videoPath.length() == 0) {
            if (this.defaultImage != 0) {
                setImageResource(this.defaultImage);
            }
        } else {
            // true takes a video frame via getThumbBitmap; false decodes the path as an image via
            // getSamllBitmap.
            if (video) {
                EPApplication.getInstance().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bmp = EPVideoImageManager.getInstance().getThumbBitmap(videoPath);
                        Message message = Message.obtain();
                        message.what = RECEIVE_BITMAP;
                        message.obj = bmp;
                        message.getData().putString("path", videoPath);
                        handler.sendMessage(message);
                    }
                });
            }else{
                EPApplication.getInstance().getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bmp = EPVideoImageManager.getInstance().getSamllBitmap(videoPath);
                        Message message = Message.obtain();
                        message.what = RECEIVE_BITMAP;
                        message.obj = bmp;
                        message.getData().putString("path", videoPath);
                        handler.sendMessage(message);
                    }
                });
            }
        }
    }


    /**
     * When exactly one side is EXACTLY, the other becomes exact at the content size times ratio;
     * otherwise the specs pass through. Example: exact width 300 with 10 px side padding gives an
     * exact height of 280.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (widthSize / ratio), MeasureSpec.EXACTLY);
        } else if (widthMode != MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (heightSize * ratio), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
