/*
 * Shows a floating button over the current activity's decor view and removes it after ten idle
 * seconds, using an RxJava timer. initConfig must run first: it creates the view, the lifecycle
 * proxy and the first countdown. A touch down pauses the countdown and a touch up restarts it in
 * full. A single tap opens mBackUri from the top activity, and a tap or a scroll-hide then calls
 * cancel. cancel is terminal: it ignores all later view events, drops the proxy, stops the timer
 * and detaches the view.
 */
package com.landaren.sdk.hoyolink.internal.floatview.control

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout

import com.landaren.sdk.hoyolink.internal.floatview.lifecycle.ApplicationLifecycleProxy
import com.landaren.sdk.hoyolink.internal.floatview.view.FloatViewAbove13
import com.landaren.sdk.hoyolink.internal.floatview.view.IFloatViewEvent

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

internal class FloatViewControlImpl {
    /**
     * Stays null until initConfig runs; the attach and detach paths do nothing while it is null.
     */
    private var mFloatView: FloatViewAbove13? = null
    var mAppLifecycleProxy: ApplicationLifecycleProxy?  = null
        private set
    private var mBackUri: Uri? = null
    /**
     * Set only by cancel and never cleared, so after cancel every view event is ignored.
     */
    private var finishEventListen = false
    private var floatHideDisposable: Disposable? = null
    /**
     * Measured in seconds. For example, releasing the button at t=3s moves the hide time to t=13s.
     */
    private val hideFloatViewTimeUnit = 10L

    fun initConfig(activity: Activity, buttonText: String, backUri: Uri, buttonTextColor: String?, buttonBGColor: String?) {
        mBackUri = backUri
        mFloatView = FloatViewAbove13(activity, buttonText, buttonBGColor, buttonTextColor, object : IFloatViewEvent {
            override fun onTouchDown() {
                if (finishEventListen) {
                    return
                }
                stopCountDown()
            }

            override fun onTouchUp() {
                if (finishEventListen) {
                    return
                }
                startCountDown()
            }

            override fun onSingleTap() {
                if (finishEventListen) {
                    return
                }

                // This must run before cancel, because cancel releases the top activity that
                // jumpToOtherApp starts the intent from.
                jumpToOtherApp()
                cancel()
            }

            override fun onScrollHide() {
                if (finishEventListen) {
                    return
                }
                cancel()
            }
        })

        mAppLifecycleProxy = ApplicationLifecycleProxy(proxy = this)

        // Unless the button is touched, it is removed ten seconds after initConfig.
        startCountDown()
    }

    /**
     * There are three cases. With no parent, the view is attached. If it is already on this
     * activity's decor view, nothing happens. If it is on another parent, it is removed there
     * first, because Android rejects adding a view that still has a parent.
     */
    fun attachNewActivity(activity: Activity) {
        val lastParent = mFloatView?.parent
        if (lastParent == null) {
            Log.d("HoYoLink", "attachNewActivity parent == null:$activity")
            doAttach(activity)
            return
        }
        if (mFloatView?.parent === activity.window?.decorView) {
            Log.d("HoYoLink", "attachNewActivity parent ===")
            return
        }

        if (mFloatView?.parent !== activity.window.decorView) {
            Log.d("HoYoLink", "attachNewActivity parent !==")
            detachFromOldParent()
            doAttach(activity)
            return
        }
    }

    private fun doAttach(activity: Activity) {
        try {
            // The view is given the new activity before it is added. If the decor view is not a
            // FrameLayout, nothing is added and nothing is logged.
            mFloatView?.updateActivity(activity)
            val root = activity.window.decorView
            (root as? FrameLayout)?.let { root1 ->
                root1.addView(mFloatView, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            }
        } catch (e: Exception) {
            Log.e("HoYoLink", "doAttach exception:$e")
        }
    }

    /**
     * The view is removed only when its parent is a FrameLayout; any other parent keeps it.
     */
    private fun detachFromOldParent() {
        try {
            mFloatView?.let { floatView ->
                Log.d("HoYoLink", "detachFromOldParent")
                val lastParent = floatView.parent
                (lastParent as? FrameLayout)?.let { lastParent1 ->
                    lastParent1.removeView(floatView)
                }
            }
        } catch (e: Exception) {
            Log.e("HoYoLink", "detachFromOldParent exception:$e")
        }
    }

    /**
     * Does nothing without a back URI or without a top activity. Errors such as no app handling
     * the URI are logged, not thrown.
     */
    fun jumpToOtherApp(){
        try {
            mBackUri?.let {uri->
                val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                mAppLifecycleProxy?.getTopActivity()?.get()?.startActivity(intent)
            }
        } catch (e: Exception){
            Log.w("HoYoLink", "jumpToOtherApp error:$e")
        }
    }

    /**
     * Calling this again is harmless. The proxy is already null, the timer is already disposed,
     * and the view has no parent left to leave.
     */
    fun cancel() {
        finishEventListen = true
        mAppLifecycleProxy?.releaseTopActivity()
        mAppLifecycleProxy = null
        if (floatHideDisposable?.isDisposed == false) {
            floatHideDisposable?.dispose()
        }
        detachFromOldParent()
    }

    fun stopCountDown() {
        if (floatHideDisposable?.isDisposed == false) {
            floatHideDisposable?.dispose()
        }
    }

    /**
     * Disposing the old timer first keeps at most one countdown pending.
     */
    fun startCountDown() {
        if (floatHideDisposable?.isDisposed == false) {
            floatHideDisposable?.dispose()
        }
        floatHideDisposable = Observable.timer(hideFloatViewTimeUnit, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
            // The timer result is moved to the main thread because cancel removes the view from
            // its parent.
            cancel()
        }
    }
}
