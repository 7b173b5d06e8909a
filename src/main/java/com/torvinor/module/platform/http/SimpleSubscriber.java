/*
 * Base subscriber for HTTP calls. Subclasses supply call, and onNext signals onCompleted as soon
 * as call returns. onError turns the failure into a localized negative toast on the main thread
 * and then also calls onCompleted. The interruptEnabled flag is cleared in onStart and set through
 * interruptOnError; when set, it suppresses both that toast and the follow-up onCompleted. Each
 * method first checks the static m__m, and if it redirects that method's index, the call is
 * forwarded and the local body is skipped.
 */
package com.torvinor.module.platform.http;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.landaRen.support.http.APIException;
import com.landaRen.support.http.SafeSubscriber;
import com.landaRen.support.utils.LogUtils;
import com.landaren.combo.language.MultiLangManager;
import com.landaren.combo.net.rxadapter.HttpException;
import com.landaren.combo.plugin.ui.ReplaceableUIManager;
import com.landaren.hotfix.runtime.helper.ArrayHelper;
import com.landaren.hotfix.runtime.patch.RuntimeDirector;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public abstract class SimpleSubscriber<T> extends SafeSubscriber<T> {
    public static RuntimeDirector m__m;
    /**
     * Bound to the main looper, so error toasts reach the UI thread whichever thread onError runs
     * on.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * When true, onError stops after super.onError, with no toast and no onCompleted. onStart
     * resets this to false, so a value set before onStart runs is lost.
     */
    public boolean interruptEnabled = false;

    /**
     * Receives each emitted item; onNext calls onCompleted right after this returns.
     */
    public abstract void call(T data);

    @Override
    public void onStart() {
        if (m__m != null && m__m.isRedirect(0)) {
            m__m.invocationDispatch(0, this, ArrayHelper.EMPTY);
            return;
        }
        super.onStart();
        LogUtils.i("SimpleSubscriber onStart");
        this.interruptEnabled = false;
    }

    @Override
    public void onCompleted() {
        if (m__m != null && m__m.isRedirect(1)) {
            m__m.invocationDispatch(1, this, ArrayHelper.EMPTY);
        } else {
            LogUtils.i("http complete");
        }
    }

    public String getAPIExceptionShow() {
        // Returns an empty string unless redirected. A non-empty value here takes priority over
        // the exception's own text in the APIException toast.
        return (m__m != null && m__m.isRedirect(2)) ? (String) m__m.invocationDispatch(2, this, ArrayHelper.EMPTY) : "";
    }

    @Override
    public void onError(final Throwable error) {
        if (m__m != null && m__m.isRedirect(4)) {
            m__m.invocationDispatch(4, this, error);
            return;
        }
        // The parent's error handling runs even when interruption is on.
        super.onError(error);
        if (this.interruptEnabled) {
            return;
        }
        this.mainHandler.post(new Runnable() {
            public static RuntimeDirector m__m;

            @Override
            public void run() {
                if (m__m != null && m__m.isRedirect(0)) {
                    m__m.invocationDispatch(0, this, ArrayHelper.EMPTY);
                    return;
                }
                MultiLangManager.INSTANCE.getString("network_no_connection");
                final String unknownHostTip = MultiLangManager.INSTANCE.getString("http_unknow_host");
                String timeOutTip = MultiLangManager.INSTANCE.getString("http_time_out");
                // The checks run in this order, so APIException and HttpException are matched
                // before the plain network exception types. Anything left unmatched falls back to
                // the unknown-host text.
                if (error instanceof APIException) {
                    if (SimpleSubscriber.this.isApiExceptionShow()) {
                        // Posted with a 200 ms delay, so the toast appears after onCompleted below
                        // has already run. Its text is getAPIExceptionShow if non-empty, else the
                        // exception's describe, else the unknown-host text.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            public static RuntimeDirector m__m;

                            @Override
                            public void run() {
                                if (m__m != null && m__m.isRedirect(0)) {
                                    m__m.invocationDispatch(0, this, ArrayHelper.EMPTY);
                                    return;
                                }
                                if (!TextUtils.isEmpty(SimpleSubscriber.this.getAPIExceptionShow())) {
                                    SimpleSubscriber.this.showToast(SimpleSubscriber.this.getAPIExceptionShow());
                                } else if (TextUtils.isEmpty(((APIException) error).getDescribe())) {
                                    SimpleSubscriber.this.showToast(unknownHostTip);
                                } else {
                                    SimpleSubscriber.this.showToast(((APIException) error).getDescribe());
                                }
                            }
                        }, 200L);
                    }
                    LogUtils.e("http error " + error.getMessage());
                } else if (error instanceof HttpException) {
                    // 429 is tested before the "4" prefix check so it gets its own message. For
                    // example, 404 shows the 4xx text plus "(404)", 503 shows the 5xx text plus
                    // "(503)", and 302 shows the unknown-host text.
                    if (((HttpException) error).code() == 429) {
                        SimpleSubscriber.this.showToast(MultiLangManager.INSTANCE.getString("status_code_429"));
                    } else if (String.valueOf(((HttpException) error).code()).startsWith("4")) {
                        SimpleSubscriber.this.showToast(MultiLangManager.INSTANCE.getString("status_code_4xx") + "(" + ((HttpException) error).code() + ")");
                    } else if (String.valueOf(((HttpException) error).code()).startsWith("5")) {
                        SimpleSubscriber.this.showToast(MultiLangManager.INSTANCE.getString("status_code_5xx") + "(" + ((HttpException) error).code() + ")");
                    } else {
                        SimpleSubscriber.this.showToast(unknownHostTip);
                    }
                } else if (error instanceof UnknownHostException) {
                    SimpleSubscriber.this.showToast(unknownHostTip);
                } else if (error instanceof SocketTimeoutException) {
                    SimpleSubscriber.this.showToast(timeOutTip);
                } else if (error instanceof ConnectException) {
                    SimpleSubscriber.this.showToast(unknownHostTip);
                } else {
                    SimpleSubscriber.this.showToast(unknownHostTip);
                }
                LogUtils.w(error);
                // Completion is signalled on the main thread after the toast branch, whatever the
                // error type.
                SimpleSubscriber.this.onCompleted();
            }
        });
    }

    public boolean isApiExceptionShow() {
        // Defaults to true, so APIException toasts are scheduled unless this is redirected.
        return (m__m != null && m__m.isRedirect(3)) ? ((Boolean) m__m.invocationDispatch(3, this, ArrayHelper.EMPTY)).booleanValue() : true;
    }

    public void showToast(String message) {
        if (m__m != null && m__m.isRedirect(5)) {
            m__m.invocationDispatch(5, this, message);
        } else {
            // Every message is shown with the "negative" style.
            ReplaceableUIManager.INSTANCE.showToast(message, "negative");
        }
    }

    @Override
    public void onNext(T data) {
        if (m__m != null && m__m.isRedirect(6)) {
            m__m.invocationDispatch(6, this, data);
            return;
        }
        call(data);
        onCompleted();
    }

    /**
     * Passing true makes later onError calls skip the toast and onCompleted, until the next
     * onStart clears the flag.
     */
    public void interruptOnError(boolean interruptEnabled) {
        if (m__m != null && m__m.isRedirect(7)) {
            m__m.invocationDispatch(7, this, Boolean.valueOf(interruptEnabled));
        } else {
            this.interruptEnabled = interruptEnabled;
        }
    }
}
