/* Stand-in for the Tencent QQ open SDK (not served by Maven Central). */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import device.TargetApp;

/** Hands a share to the QQ app (or TIM), which answers with the user's answer (TargetApp). */
public class Tencent {
    private static final String[] PACKAGES = {"com.tencent.mobileqq", "com.tencent.tim"};
    private static final int REQUEST_SHARE = 10103;
    private static final String KEY_CODE = "result_code";
    private final String appId;
    private final Context context;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context.getApplicationContext();
    }

    /** authority: the app's file provider, through which QQ reads local images. */
    public static Tencent createInstance(String appId, Context context, String authority) {
        // The authority is dropped here, so this stub lets QQ read no local image through a file
        // provider.
        return new Tencent(appId, context);
    }

    public boolean isSupportSSOLogin(Activity activity) {
        return TargetApp.installed(context, PACKAGES) != null;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, "qq");
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, "qzone");
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, "qzone_publish");
    }

    private void share(Activity activity, Bundle params, String target) {
        String pkg = TargetApp.installed(context, PACKAGES);
        Intent answer = new Intent();
        if (pkg == null) {
            answer.putExtra(KEY_CODE, -1).putExtra("msg", "qq is not installed");
        } else {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(pkg);
            intent.setType("text/plain");
            intent.putExtras(params);
            intent.putExtra("appid", appId).putExtra("target", target);
            activity.startActivityForResult(intent, REQUEST_SHARE);
            // The started app's own result is never read: the answer comes from TargetApp and is
            // posted to onActivityResult on the main thread, so the share listeners are not called
            // and only onActivityResultData reports it.
            TargetApp.Answer user = TargetApp.takeAnswer();
            if (user == TargetApp.Answer.CANCEL) {
                TargetApp.answer(activity, REQUEST_SHARE, Activity.RESULT_CANCELED, answer);
                return;
            }
            answer.putExtra(KEY_CODE, user == TargetApp.Answer.SHARE ? 0 : -6);
            if (user == TargetApp.Answer.FAIL) {
                answer.putExtra("msg", "share failed in qq");
            }
        }
        TargetApp.answer(activity, REQUEST_SHARE, Activity.RESULT_OK, answer);
    }

    /** Reads QQ's answer: code 0 is done, a cancelled result a cancel, anything else an error. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_SHARE) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
            return true;
        }
        int code = data == null ? -1 : data.getIntExtra(KEY_CODE, -1);
        if (code == 0) {
            listener.onComplete(new JSONObject());
        } else {
            String msg = data == null ? "no answer" : data.getStringExtra("msg");
            listener.onError(new UiError(code, msg, msg));
        }
        return true;
    }
}
