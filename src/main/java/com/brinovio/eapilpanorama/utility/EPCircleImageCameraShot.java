/*
 * Image view that clips everything it draws to a circle and can load its picture from a URL
 * through the application's shared Volley queue.
 */
package com.brinovio.eapilpanorama.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.brinovio.eapilpanorama.core.EPApplication;

/**
 * 圆形图片 (头像): 可从网址下载并显示
 */
public class EPCircleImageCameraShot extends ImageView {

    private final Path circle = new Path();

    public EPCircleImageCameraShot(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 下载 url 的图片并显示; 失败时保留当前图片
     */
    public void pullDeivceShotUrl(String url, Context context, String key, int type) {
        // Decoding is bounded by the view's current size with centre-crop scaling. Before layout
        // both sizes are 0, which Volley's ImageRequest treats as no limit.
        ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                // Volley delivers responses on the main thread, so the bitmap can be set directly
                // here.
                setImageBitmap(bitmap);
            }
        }, getWidth(), getHeight(), ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        EPApplication.getInstance().getRequestQueue().add(request);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        circle.reset();
        // The path is rebuilt on every draw so that size changes take effect. For example, a
        // 200×120 view gets a circle of radius 60 centred at (100, 60), which trims the sides.
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // Clipping happens before super.onDraw so the ImageView's drawing lands inside the circle.
        canvas.clipPath(circle);
        super.onDraw(canvas);
    }
}
