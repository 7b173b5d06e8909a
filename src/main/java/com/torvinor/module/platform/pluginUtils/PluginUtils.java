/*
 * Static helpers for checking a channel purchase receipt and for filling in role data with
 * defaults. iapVerify builds a form from the receipt plus app and device info and signs it with
 * the app key. It then adds platform headers, posts the form to the endpoint with URL id
 * "channelCashierVerify", and reports the outcome to at most one of two callback styles. The two
 * three-argument overloads pass null for the callback style they do not use. The GameData getters
 * replace empty fields with fixed fallbacks.
 */
package com.torvinor.module.platform.pluginUtils;

import android.app.Activity;
import android.text.TextUtils;

import com.torvinor.framework.base.SDKConfig;
import com.torvinor.framework.utils.ComboLog;
import com.torvinor.module.platform.PlatformApiServer;
import com.torvinor.module.platform.data.GameData;
import com.torvinor.module.platform.utils.PlatformTools;
import com.torvinor.support.base.H;
import com.landaRen.support.utils.Tools;
import com.landaren.combo.common.ComboNetClient;
import com.landaren.combo.common.ComboResponseCallback;
import com.landaren.combo.info.SDKInfo;
import com.landaren.hotfix.runtime.helper.ArrayHelper;
import com.landaren.hotfix.runtime.patch.RuntimeDirector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public class PluginUtils {
    /**
     * When this is set and isRedirect returns true for a method's index, that static method
     * forwards its call here and skips its own body.
     */
    public static RuntimeDirector m__m;

    public interface IapVerifyCallback {
        void onFailed(int code, String message);

        void onSuccess(String receipt);
    }

    public interface IapVerifyV2Callback {
        void onFailed(int code, String message);

        void onSuccess(IapVerifyEntity iapVerifyEntity);
    }

    /**
     * Response body of the verify call. V2 callers receive this entity with its txids, while V1
     * callers get back only the receipt.
     */
    public class IapVerifyEntity {
        public List<String> txids;
    }

    public interface LoginCallback {
        void onFailure(int code, String message);

        void onSuccess(PlatformApiServer.LoginVerifyEntity loginVerifyEntity);
    }

    public static Activity getActivity() {
        if (m__m != null && m__m.isRedirect(0)) {
            return (Activity) m__m.invocationDispatch(0, null, ArrayHelper.EMPTY);
        }
        return SDKConfig.Companion.getInstance().getActivity();
    }

    public static void iapVerify(String receipt, String receiptSign, IapVerifyCallback iapVerifyCallback) {
        if (m__m != null && m__m.isRedirect(1)) {
            m__m.invocationDispatch(1, null, receipt, receiptSign, iapVerifyCallback);
        } else {
            iapVerify(receipt, receiptSign, iapVerifyCallback, null);
        }
    }

    public static void iapVerify(String receipt, String receiptSign, IapVerifyV2Callback iapVerifyV2Callback) {
        if (m__m != null && m__m.isRedirect(2)) {
            m__m.invocationDispatch(2, null, receipt, receiptSign, iapVerifyV2Callback);
        } else {
            iapVerify(receipt, receiptSign, null, iapVerifyV2Callback);
        }
    }

    /**
     * If both callbacks are given, only iapVerifyCallback is notified. If neither is given, the
     * result is dropped.
     */
    public static void iapVerify(final String receipt, final String receiptSign, final IapVerifyCallback iapVerifyCallback, final IapVerifyV2Callback iapVerifyV2Callback) {
        if (m__m != null && m__m.isRedirect(3)) {
            m__m.invocationDispatch(3, null, receipt, receiptSign, iapVerifyCallback, iapVerifyV2Callback);
            return;
        }
        Map hashMap = new HashMap();
        hashMap.put("receipt", receipt);
        hashMap.put("app_id", SDKInfo.INSTANCE.getEnvInfo().getAppId());
        hashMap.put("client_type", SDKInfo.INSTANCE.getClientType());
        hashMap.put("device", SDKInfo.INSTANCE.deviceId());
        hashMap.put("receipt_sign", receiptSign);
        // The signature covers only the five fields already in the map, because "sign" and
        // "pay_plat" are added after Tools.sign runs. Moving those puts would change what is
        // signed.
        hashMap.put("sign", Tools.sign(hashMap, SDKInfo.INSTANCE.getEnvInfo().getAppKey()));
        hashMap.put("pay_plat", "huawei");
        final Map<String, String> headers = PlatformTools.getPlatformHeader();
        // Headers from H are added after the platform headers, so a name present in both ends up
        // with H's value.
        headers.putAll(H.INSTANCE.getHeader());
        ComboNetClient.Companion.defaultInstance().requestWithUrlId("channelCashierVerify").withRequestConfig(builder -> {
            // Each collected header is set on the request before the map is sent as the POST body.
            for (Map.Entry<String, String> header : headers.entrySet()) builder.header(header.getKey(), header.getValue());
            builder.post(hashMap);
            return builder;
        }).enqueue(new ComboResponseCallback<IapVerifyEntity>() {
            public static RuntimeDirector m__m;

            @Override
            public void onFailure(int code, Throwable error) {
                if (m__m != null && m__m.isRedirect(0)) {
                    m__m.invocationDispatch(0, this, Integer.valueOf(code), error);
                    return;
                }
                // Only the receipt is logged; the code and the error message go to the callback.
                ComboLog.e("iap verify receipt failed:" + receipt);
                if (iapVerifyCallback != null) {
                    iapVerifyCallback.onFailed(code, error.getMessage());
                } else if (iapVerifyV2Callback != null) {
                    iapVerifyV2Callback.onFailed(code, error.getMessage());
                }
            }

            @Override
            public void onSuccess(IapVerifyEntity iapVerifyEntity) {
                if (m__m != null && m__m.isRedirect(1)) {
                    m__m.invocationDispatch(1, this, iapVerifyEntity);
                } else if (iapVerifyCallback != null) {
                    // V1 success hands back the receipt that was sent, not the response entity.
                    iapVerifyCallback.onSuccess(receipt);
                } else if (iapVerifyV2Callback != null) {
                    iapVerifyV2Callback.onSuccess(iapVerifyEntity);
                }
            }
        });
    }

    public static String getServerName(GameData gameData) {
        if (m__m != null && m__m.isRedirect(4)) {
            return (String) m__m.invocationDispatch(4, null, gameData);
        }
        String serverName = gameData.getServerName();
        // An empty or null server name becomes "1_region".
        return TextUtils.isEmpty(serverName) ? "1_region" : serverName;
    }

    public static String getRoleName(GameData gameData) {
        if (m__m != null && m__m.isRedirect(5)) {
            return (String) m__m.invocationDispatch(5, null, gameData);
        }
        String roleName = gameData.getRoleName();
        if (TextUtils.isEmpty(roleName)) {
            // Without a role name, the result is built from the server name and the role id. For
            // example, an empty server name and role id 42 give "1_region_42".
            return getServerName(gameData) + "_" + gameData.getRoleId();
        }
        return roleName;
    }

    public static int getRoleLevel(GameData gameData) {
        if (m__m != null && m__m.isRedirect(6)) {
            return ((Integer) m__m.invocationDispatch(6, null, gameData)).intValue();
        }
        String roleLevel = gameData.getRoleLevel();
        // An empty, null or unparsable level yields 1. For example, "35" gives 35, while "lv3" or
        // " 5" gives 1 because parseInt throws on them.
        if (!TextUtils.isEmpty(roleLevel)) {
            try {
                return Integer.parseInt(roleLevel);
            } catch (Exception e) {
                return 1;
            }
        }
        return 1;
    }
}
