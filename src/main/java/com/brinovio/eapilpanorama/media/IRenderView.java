package com.brinovio.eapilpanorama.media;

import android.view.SurfaceHolder;

/**
 * 渲染视图: 渲染器画面所在的 Surface 由 ISurfaceHolder 交给使用者
 */
public interface IRenderView {

    interface ISurfaceHolder {
        SurfaceHolder getSurfaceHolder();
    }
}
