/* Stand-in for the Xiaohongshu share SDK (not served by Maven Central). */
package com.xingin.xhssharesdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.xingin.xhssharesdk.XhsShareSdkTools;
import com.xingin.xhssharesdk.callback.XhsShareCallback;
import com.xingin.xhssharesdk.callback.XhsShareRegisterCallback;
import com.xingin.xhssharesdk.model.config.XhsShareGlobalConfig;
import com.xingin.xhssharesdk.model.sharedata.XhsImageResourceBean;
import com.xingin.xhssharesdk.model.sharedata.XhsNote;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.UUID;

import device.TargetApp;

/**
 * Hands a note to the Xiaohongshu app, which answers the share callback with the user's answer
 * (TargetApp): success, or the error codes -20400003 cancelled, -20400001 failed.
 */
public class XhsShareSdk {
    private static final int CANCELLED = -20400003;
    private static final int FAILED = -20400001;
    private static String appKey;
    private static XhsShareGlobalConfig config;
    private static XhsShareCallback callback;

    /** A copy of the file in the SDK's share cache, as a uri of the configured file provider. */
    private static Uri cached(Context context, File file) {
        File copy = new File(new File(context.getCacheDir(), "share"), "xhs_" + file.getName());
        try {
            copy.getParentFile().mkdirs();
            Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalArgumentException("image can't be read: " + file, e);
        }
        return FileProvider.getUriForFile(context, config.fileProviderAuthority, copy);
    }

    public static void registerApp(Context context, String key, XhsShareGlobalConfig globalConfig, XhsShareRegisterCallback registerCallback) {
        if (key == null || key.isEmpty()) {
            registerCallback.onError(-1, "app key is empty", null);
            return;
        }
        appKey = key;
        config = globalConfig;
        registerCallback.onSuccess();
    }

    public static void setShareCallback(XhsShareCallback shareCallback) {
        callback = shareCallback;
    }

    public static void shareNote(Activity activity, XhsNote note) {
        String sessionId = UUID.randomUUID().toString();
        XhsShareCallback answer = callback;
        if (appKey == null || !XhsShareSdkTools.isXhsInstalled(activity)) {
            String msg = appKey == null ? "sdk is not registered" : "xhs is not installed";
            TargetApp.later(() -> error(answer, sessionId, -1, msg));
            return;
        }
        ArrayList<Uri> images = new ArrayList<>();
        if (note.imageInfo != null) {
            for (XhsImageResourceBean image : note.imageInfo.images) {
                Uri uri = image.path.startsWith("content:") ? Uri.parse(image.path) : cached(activity, new File(image.path));
                activity.grantUriPermission(XhsShareSdkTools.PACKAGE, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                images.add(uri);
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setPackage(XhsShareSdkTools.PACKAGE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_TITLE, note.title);
        intent.putExtra(Intent.EXTRA_TEXT, note.content);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
        intent.putExtra("app_key", appKey).putExtra("session_id", sessionId);
        TargetApp.open(activity, intent);
        // The Xiaohongshu app's own result is never read: the user's answer comes from TargetApp
        // and reaches the callback later on the main thread, whatever the app does with the
        // intent.
        TargetApp.Answer user = TargetApp.takeAnswer();
        TargetApp.later(() -> {
            if (user == TargetApp.Answer.SHARE) {
                answer.onSuccess(sessionId);
            } else {
                error(answer, sessionId, user == TargetApp.Answer.CANCEL ? CANCELLED : FAILED, user == TargetApp.Answer.CANCEL ? "cancelled" : "share failed");
            }
        });
    }

    /** An error with its new code (onError2) and then the old one (onError, -1). */
    private static void error(XhsShareCallback answer, String sessionId, int code, String msg) {
        answer.onError2(sessionId, code, -1, msg, null);
        answer.onError(sessionId, -1, msg, null);
    }
}
