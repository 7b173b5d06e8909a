/*
 * Runs one QQ or Qzone share inside a short-lived activity and reports the outcome through
 * ShareManager. doShare packs the share bundle and method code into an intent and starts this
 * activity. onCreate validates the intent, reads the file provider and app id from manifest
 * metadata, creates the Tencent instance and starts the chosen share with itself as listener.
 * Results return through onActivityResult into the listener callbacks, each of which finishes the
 * activity; all but onWarning also dispatch a result.
 */
package com.landaren.sora.share.qq;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.landaren.sora.share.core.ShareManager;
import com.landaren.sora.share.core.Utils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class QqResultActivity extends Activity implements IUiListener {
    private static final String KEY_SHARE_PARAMS = "share_params";
    private static final String KEY_SHARE_METHOD = "share_method";
    public static final int METHOD_SHARE_TO_QQ = 0;
    public static final int METHOD_SHARE_TO_QZONE = 1;
    public static final int METHOD_PUBLISH_TO_QZONE = 2;
    private Tencent mTencent;

    public static void doShare(Activity activity, Bundle data, int shareMethod) {
        Intent intent = new Intent(activity, QqResultActivity.class);
        intent.putExtra(KEY_SHARE_PARAMS, data);
        intent.putExtra(KEY_SHARE_METHOD, shareMethod);
        activity.startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            ShareManager.dispatchShareFailure(-2, "参数异常");
            finish();
            return;
        }
        Bundle bundle = intent.getBundleExtra(KEY_SHARE_PARAMS);
        // A missing method extra defaults to sharing to QQ.
        int shareMethod = intent.getIntExtra(KEY_SHARE_METHOD, METHOD_SHARE_TO_QQ);
        if (bundle == null) {
            ShareManager.dispatchShareFailure(-2, "参数异常");
            finish();
            return;
        }

        String fileProvider = Utils.getMetaDataString(this, "ShareFileProvider");
        if (TextUtils.isEmpty(fileProvider)) {
            // Without metadata the provider authority is the package name plus ".fileProvider".
            fileProvider = getPackageName() + ".fileProvider";
        }

        String tencentAppId = Utils.getMetaDataString(this, "QqAppId");
        // Drops the first two characters of the metadata value, so "ab12345" becomes "12345";
        // values of two characters or fewer are kept unchanged and only an empty result fails
        // below.
        if (tencentAppId != null && tencentAppId.length() > 2) {
            tencentAppId = tencentAppId.substring(2);
        }

        if (TextUtils.isEmpty(tencentAppId)) {
            ShareManager.dispatchShareFailure(-3, "Please call init first!");
            finish();
            return;
        }

        mTencent = Tencent.createInstance(tencentAppId, this, fileProvider);
        // A missing or unsupported QQ client is reported as uninstalled, not as a share failure.
        boolean support = mTencent.isSupportSSOLogin(this);
        if (!support) {
            ShareManager.dispatchUninstalled();
            finish();
            return;
        }

        // The start event fires only after every check passed, so early-exit paths report a
        // failure or uninstall without a preceding start.
        ShareManager.dispatchShareStart();
        switch (shareMethod) {
            case METHOD_SHARE_TO_QQ:
                mTencent.shareToQQ(this, bundle, this);
                break;
            case METHOD_SHARE_TO_QZONE:
                mTencent.shareToQzone(this, bundle, this);
                break;
            case METHOD_PUBLISH_TO_QZONE:
                mTencent.publishToQzone(this, bundle, this);
                break;
            // Unknown method codes fall back to a plain QQ share.
            default:
                mTencent.shareToQQ(this, bundle, this);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A canceled result without data is treated as a successful share
        if (resultCode == 0 && data == null) {
            Log.d("QqShare", "resultCode == 0 && data == null, should modify share result to success!");
            onComplete(null);
        } else {
            // Lets the Tencent SDK decode the result and call back into onComplete, onError,
            // onCancel or onWarning.
            Tencent.onActivityResultData(requestCode, resultCode, data, this);
        }
    }

    @Override
    public void onComplete(Object response) {
        ShareManager.dispatchShareSuccess();
        finish();
    }

    @Override
    public void onError(UiError e) {
        Log.d("QQShare", e.toString());
        ShareManager.dispatchShareFailure(e.errorCode, e.errorMessage);
        finish();
    }

    @Override
    public void onCancel() {
        ShareManager.dispatchShareCancel();
        finish();
    }

    @Override
    public void onWarning(int code) {
        // Finishes without dispatching anything, so ShareManager receives no outcome on this path.
        Log.d("QQShare", "onWaring : " + code);
        finish();
    }
}
