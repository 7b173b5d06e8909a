/*
 * Handles a tap on a push notification. It reads a JSON payload from the intent data, or from the
 * "JMessageExtra" extra when the data is empty. From it, it extracts the message id, type, title,
 * content and a value nested inside the extras JSON. Title, content and that value are sent to
 * InvokeNotify as "receive_remote_push", and the open is reported to JPush. The launcher activity
 * is then started and this activity finishes, whatever the payload held.
 */
package com.torvinor.module.push.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.torvinor.framework.utils.ComboLog;
import com.torvinor.support.base.BaseLifeCyleActivity;
import com.torvinor.support.base.utils.ActivityUtils;
import com.landaRen.support.utils.LogUtils;
import com.landaren.combo.framework.InvokeNotify;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenClickActivity extends BaseLifeCyleActivity {
    public static final String TAG = "OpenClickActivity";

    /**
     * Field names looked up in the payload JSON; a missing field yields "" through optString.
     */
    public static final String KEY_TITLE = "n_title";
    public static final String KEY_CONTENT = "n_content";
    public static final String KEY_EXTRAS = "n_extras";

    public static final String KEY_MSGID = "msg_id";
    public static final String KEY_WHICH_PUSH_SDK = "rom_type";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleOpenClick();
    }

    /**
     * 处理用户点击通知打开的事件
     */
    private void handleOpenClick() {
        ComboLog.d("用户点击打开了通知");
        String content = null;
        if (getIntent().getData() != null) {
            content = getIntent().getData().toString();
        }

        // The extra is consulted only when the data URI is absent or empty.
        if (TextUtils.isEmpty(content) && getIntent().getExtras() != null) {
            content = getIntent().getExtras().getString("JMessageExtra");
        }
        LogUtils.w(TAG + "msg content is " + content);

        // The launcher is started and this activity finished whether or not a payload is present.
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                String msgID = jsonObject.optString(KEY_MSGID);
                // optInt gives 0 when the field is missing. The value is narrowed to a byte
                // because reportNotificationOpened takes one.
                byte type = (byte) jsonObject.optInt(KEY_WHICH_PUSH_SDK);
                String title = jsonObject.optString(KEY_TITLE);
                String description = jsonObject.optString(KEY_CONTENT);
                String extras = jsonObject.optString(KEY_EXTRAS);
                String ext = "";

                // extras is itself a JSON string. If it fails to parse, ext stays "" and the outer
                // processing carries on.
                if (!TextUtils.isEmpty(extras)) {
                    try {
                        ext = new JSONObject(extras).optString("mihoyo_ext");
                    } catch (JSONException e) {
                        ComboLog.w("onNotifyMessageOpened parse json failed ,maybe the ext key is not ${PushConst.Keys.REMOTE_EXT}", e);
                    }
                }

                Map<String, Object> map = new HashMap<>();
                map.put("title", title);
                map.put("content", description);
                map.put("ext", ext);

                InvokeNotify.INSTANCE.notify("receive_remote_push", map);
                JPushInterface.reportNotificationOpened(this, msgID, type);
            } catch (JSONException e) {
                LogUtils.w(TAG + "parse notification error");
            } finally {
                // Running in finally means the launcher starts even when the payload is not valid
                // JSON.
                startMainActivity(this);
                finish();
            }

        } else {
            startMainActivity(this);
            finish();
        }
    }

    /**
     * Codes 1 to 6 and 8 map to their push channel names. Code 0 and any unlisted code fall back
     * to "jpush".
     */
    private String getPushSDKName(byte type) {
        switch (type) {
            case 1:
                return "xiaomi";
            case 2:
                return "huawei";
            case 8:
                return "fcm";
            case 4:
                return "oppo";
            case 5:
                return "vivo";
            case 3:
                return "meizu";
            case 6:
                return "asus";
            case 0:
            default:
                return "jpush";
        }
    }

    private void startMainActivity(Context context) {
        // If no launcher activity is found nothing is started, but the caller still finishes this
        // activity.
        Class launcherActivity = ActivityUtils.INSTANCE.getLauncherActivity(context);
        if (launcherActivity != null) {
            Intent intent = new Intent(context, launcherActivity);
            // NEW_TASK permits starting from this context. CLEAR_TOP with SINGLE_TOP reuses an
            // existing launcher instance by clearing activities above it and delivering the intent
            // to it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        }
    }

}
