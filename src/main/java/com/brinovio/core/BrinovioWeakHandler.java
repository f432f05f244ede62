/*
 * A Handler that holds its owner only through a WeakReference, so queued messages do not keep the
 * owner alive.
 */
package com.brinovio.core;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * 弱引用持有者的 Handler: 持有者被回收后 getOwner 为 null; 也可只指定 Looper 使用
 */
public class BrinovioWeakHandler<T> extends Handler {

    private final WeakReference<T> owner;

    /**
     * Uses the no-argument Handler constructor, so the handler binds to the calling thread's
     * Looper.
     */
    public BrinovioWeakHandler(T owner) {
        this.owner = new WeakReference<>(owner);
    }

    public BrinovioWeakHandler(Looper looper) {
        super(looper);
        this.owner = new WeakReference<>(null);
    }

    public T getOwner() {
        return owner.get();
    }
}
