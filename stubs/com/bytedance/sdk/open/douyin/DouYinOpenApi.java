/* Stand-in for the Douyin open SDK (not served by Maven Central). */
package com.bytedance.sdk.open.douyin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler;
import com.bytedance.sdk.open.aweme.common.model.BaseReq;
import com.bytedance.sdk.open.aweme.common.model.BaseResp;
import com.bytedance.sdk.open.aweme.share.Share;

import java.util.ArrayList;

import device.TargetApp;

/**
 * Hands a request to the Douyin app, which opens the caller's callerLocalEntry activity with the
 * user's answer (TargetApp): OK, CANCEL or an error.
 */
public class DouYinOpenApi {
    private static final String[] PACKAGES = {"com.ss.android.ugc.aweme", "com.ss.android.ugc.aweme.lite"};
    private static final String KEY_CODE = "_aweme_open_sdk_params_error_code";
    private static final String KEY_MSG = "_aweme_open_sdk_params_error_msg";
    private static final int ERROR = -1;
    private final Activity activity;
    private final DouYinOpenConfig config;

    DouYinOpenApi(Activity activity, DouYinOpenConfig config) {
        this.activity = activity;
        this.config = config;
    }

    public boolean isAppSupportShareToContacts() {
        return TargetApp.installed(activity, PACKAGES) != null;
    }

    public boolean share(Share.Request request) {
        Intent intent = send(request);
        if (intent != null && request.mHashTagList != null) {
            intent.putStringArrayListExtra("hashtags", request.mHashTagList);
        }
        return intent != null;
    }

    public boolean shareToContacts(ShareToContact.Request request) {
        Intent intent = send(request);
        if (intent != null && request.htmlObject != null) {
            intent.putExtra(Intent.EXTRA_TEXT, request.htmlObject.html);
            intent.putExtra(Intent.EXTRA_TITLE, request.htmlObject.title);
        }
        return intent != null;
    }

    private Intent send(BaseReq request) {
        String pkg = TargetApp.installed(activity, PACKAGES);
        if (pkg == null || config == null) {
            return null;
        }
        Intent intent = new Intent(request.mMediaContent != null ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setPackage(pkg);
        intent.setType(request.mMediaContent != null ? "image/*" : "text/plain");
        ArrayList<Uri> images = new ArrayList<>();
        if (request.mMediaContent != null && request.mMediaContent.mMediaObject != null) {
            for (String path : request.mMediaContent.mMediaObject.mImagePaths) {
                images.add(Uri.parse(path));
            }
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
        intent.putExtra("client_key", config.clientKey);
        // In this stub the reply to the caller's callerLocalEntry activity is built here from
        // TargetApp's recorded user choice and opened later by the stub itself, whereas with the
        // real SDK that reply comes back from the Douyin app.
        TargetApp.open(activity, intent);
        Intent answer = new Intent().setClassName(activity.getPackageName(), request.callerLocalEntry);
        TargetApp.Answer user = TargetApp.takeAnswer();
        answer.putExtra(KEY_CODE, user == TargetApp.Answer.SHARE ? BaseResp.OK : user == TargetApp.Answer.CANCEL ? BaseResp.CANCEL : ERROR);
        if (user == TargetApp.Answer.FAIL) {
            answer.putExtra(KEY_MSG, "share failed in douyin");
        }
        TargetApp.later(() -> TargetApp.open(activity, answer));
        return intent;
    }

    /** Reads the Douyin app's answer from the intent that opened the caller's entry activity. */
    public boolean handleIntent(Intent intent, IApiEventHandler handler) {
        if (intent == null || !intent.hasExtra(KEY_CODE)) {
            handler.onErrorIntent(intent);
            return false;
        }
        BaseResp resp = new BaseResp();
        resp.errorCode = intent.getIntExtra(KEY_CODE, BaseResp.CANCEL);
        resp.errorMsg = intent.getStringExtra(KEY_MSG);
        handler.onResp(resp);
        return true;
    }
}
