/*
 * Not an Android Activity but a plain object that SdkActivity builds and forwards touch and
 * destroy events to. Subclasses supply the presenter through getPresenter. finish closes the host
 * activity.
 */
package com.landaRen.sdk.platform.common.mvp;

import android.view.MotionEvent;

import com.landaRen.sdk.platform.SdkActivity;

/** A screen SdkActivity hosts, with its presenter (made on first use). */
public abstract class BaseMvpActivity<P> {
    protected final SdkActivity mSdkActivity;
    private P presenter;

    public BaseMvpActivity(SdkActivity sdkActivity) {
        mSdkActivity = sdkActivity;
    }

    public SdkActivity getSdkActivity() {
        return mSdkActivity;
    }

    public abstract P getPresenter();

    public P presenter() {
        // getPresenter runs once, unless it returns null, in which case it runs again on the next
        // call.
        if (presenter == null) presenter = getPresenter();
        return presenter;
    }

    public void finish() {
        mSdkActivity.finish();
    }

    public void onDestroy() {
        // Only a presenter that is a BaseMvpPresenter is told about the destroy.
        if (presenter instanceof BaseMvpPresenter) ((BaseMvpPresenter<?, ?>) presenter).onDestroy();
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Calls the host's super dispatch; the host's own dispatchTouchEvent would forward back
        // here again without end.
        return mSdkActivity.superDispatchTouchEvent(ev);
    }
}
