/*
 * Callbacks a renderer reports: surface created with its holder, resized, touched, and destroyed.
 */
package com.brinovio.eapilpanorama.utility;

import com.brinovio.eapilpanorama.media.IRenderView;

public interface EPTouchClickListener {
    void onSurfaceCreated(IRenderView.ISurfaceHolder holder);
    void onSurfaceChanged(int width,int heigth);
    void ScreenTouch(boolean isTouch);
    void onSurfaceDestory();
}
