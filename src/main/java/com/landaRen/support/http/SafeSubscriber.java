package com.landaRen.support.http;

import com.landaRen.support.utils.LogUtils;

import rx.Subscriber;

/** An rx Subscriber whose errors are logged rather than thrown to the emitter. */
public abstract class SafeSubscriber<T> extends Subscriber<T> {
    @Override
    public void onError(Throwable e) {
        LogUtils.w(e);
    }
}
