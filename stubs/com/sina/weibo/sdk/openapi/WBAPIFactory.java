/* Stand-in for the Weibo share SDK (the served 11.11.1 lacks IWBAPI.isShareResult and openapi.SdkConfig, which the code calls). */
package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.share.WbShareCallback;

import device.TargetApp;

public class WBAPIFactory {
    static final String PACKAGE = "com.sina.weibo";
    private static final int REQUEST_SHARE = 0x5742;
    private static final String KEY_CODE = "_weibo_resp_errcode";
    private static final String KEY_MSG = "_weibo_resp_errstr";

    public static IWBAPI createWBAPI(Context context) {
        return new Api(context.getApplicationContext());
    }

    private static class Api implements IWBAPI {
        private final Context context;
        private boolean log;
        private AuthInfo authInfo;

        Api(Context context) {
            this.context = context;
        }

        @Override
        public void setLoggerEnable(boolean enable) {
            log = enable;
        }

        @Override
        public void registerApp(Context context, AuthInfo authInfo, SdkListener listener) {
            if (authInfo.getAppKey() == null || authInfo.getAppKey().isEmpty()) {
                listener.onInitFailure(new IllegalArgumentException("app key is empty"));
                return;
            }
            this.authInfo = authInfo;
            listener.onInitSuccess();
        }

        @Override
        public boolean isWBAppInstalled() {
            return TargetApp.installed(context, PACKAGE) != null;
        }

        @Override
        public boolean isWBAppSupportMultipleImage() {
            return isWBAppInstalled();
        }

        /** Hands the message to the Weibo app, which answers with the user's answer (TargetApp). */
        @Override
        public void shareMessage(Activity activity, WeiboMultiMessage message, boolean clientOnly) {
            Intent answer = new Intent();
            if (authInfo == null) {
                answer.putExtra(KEY_CODE, 2).putExtra(KEY_MSG, "sdk is not registered");
            } else if (!isWBAppInstalled()) {
                answer.putExtra(KEY_CODE, 2).putExtra(KEY_MSG, "weibo app is not installed");
            } else {
                Intent intent = new Intent(message.multiImageObject != null ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
                intent.setPackage(PACKAGE);
                intent.setType(message.imageObject != null || message.multiImageObject != null ? "image/*" : "text/plain");
                String text = message.textObject != null ? message.textObject.text : "";
                if (message.mediaObject != null) {
                    text = text + " " + message.mediaObject.actionUrl;
                    intent.putExtra(Intent.EXTRA_TITLE, message.mediaObject.title);
                }
                intent.putExtra(Intent.EXTRA_TEXT, text);
                Bitmap image = message.imageObject != null ? message.imageObject.getImageData() : null;
                if (image != null) {
                    intent.putExtra("image", image);
                }
                if (message.multiImageObject != null) {
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, message.multiImageObject.imageList);
                }
                intent.putExtra("app_key", authInfo.getAppKey());
                if (log) {
                    Log.d("WeiboSdk", "share " + intent);
                }
                activity.startActivityForResult(intent, REQUEST_SHARE);
                // In this stub the result code is built here from TargetApp's recorded user choice
                // and delivered through TargetApp.answer under REQUEST_SHARE, whereas with the
                // real SDK the result comes back from the Weibo app.
                TargetApp.Answer user = TargetApp.takeAnswer();
                answer.putExtra(KEY_CODE, user == TargetApp.Answer.SHARE ? 0 : user == TargetApp.Answer.CANCEL ? 1 : 2);
                if (user == TargetApp.Answer.FAIL) {
                    answer.putExtra(KEY_MSG, "share failed in the weibo app");
                }
            }
            TargetApp.answer(activity, REQUEST_SHARE, Activity.RESULT_OK, answer);
        }

        @Override
        public boolean isShareResult(int requestCode, int resultCode, Intent data) {
            return requestCode == REQUEST_SHARE;
        }

        /** Code 0 is a post, 1 a cancel, anything else an error. */
        @Override
        public void doResultIntent(Intent data, WbShareCallback callback) {
            int code = data == null ? 1 : data.getIntExtra(KEY_CODE, -1);
            if (code == 0) {
                callback.onComplete();
            } else if (code == 1) {
                callback.onCancel();
            } else {
                String msg = data.getStringExtra(KEY_MSG);
                callback.onError(new UiError(code, msg, msg));
            }
        }
    }
}
