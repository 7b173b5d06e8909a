/*
 * Static helpers for the platform module that add a platform flag to request headers, look up
 * localized strings, enrich and send analytics event maps, mask or shorten display names, and turn
 * client type codes into labels. Each method first asks the static RuntimeDirector whether its own
 * index is redirected. If it is, the method returns what invocationDispatch gives instead of
 * running its body. kibanaReport sends the map that getKibanaData has filled in place.
 */
package com.torvinor.module.platform.utils;

import android.text.TextUtils;

import com.torvinor.module.platform.data.SDKData;
import com.torvinor.module.platform.data.UserData;
import com.torvinor.support.base.H;
import com.landaren.combo.info.SDKInfo;
import com.landaren.combo.language.MultiLangManager;
import com.landaren.combo.trace.H5LogProxy;
import com.landaren.hotfix.runtime.helper.ArrayHelper;
import com.landaren.hotfix.runtime.patch.RuntimeDirector;

import java.util.HashMap;
import java.util.Map;

public class PlatformTools {

    /**
     * When null, every method runs its own body; each method checks a distinct index from 0 to 5.
     */
    public static RuntimeDirector m__m;

    public static final String PLATFORM_HEADER_KEY = "platform";
    public static final String PLATFORM_HEADER_VALUE = "true";

    public static Map<String, String> getPlatformHeader() {
        if (m__m != null && m__m.isRedirect(0)) {
            return (Map<String, String>) m__m.invocationDispatch(0, null, ArrayHelper.EMPTY);
        }
        Map<String, String> extend = new HashMap<>();
        extend.put(PLATFORM_HEADER_KEY, PLATFORM_HEADER_VALUE);
        // The final header map comes from H.INSTANCE.getHeader, given only the single
        // platform=true entry.
        return H.INSTANCE.getHeader(extend);
    }

    public static String getString(String key) {
        if (m__m != null && m__m.isRedirect(1)) {
            return (String) m__m.invocationDispatch(1, null, key);
        }
        // A null or empty key gives an empty string without consulting MultiLangManager.
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        return MultiLangManager.INSTANCE.getString(key);
    }

    public static Map<String, Object> getKibanaData(Map<String, Object> data) {
        if (m__m != null && m__m.isRedirect(2)) {
            return (Map<String, Object>) m__m.invocationDispatch(2, null, data);
        }
        // Writes into the caller's map and returns that same map, so it must be non-null and
        // mutable; module is always set, while the user and channel fields are added only when
        // user data exists, and open_id only when it is non-empty.
        UserData userData = SDKData.Companion.getInstance().getUserData();
        data.put("module", "combo_login");
        if (userData != null) {
            if (!TextUtils.isEmpty(userData.getOpenId())) {
                data.put("open_id", userData.getOpenId());
            }
            data.put("heart_beat", userData.getHeartBeat());
            data.put("channel_id", SDKInfo.INSTANCE.getChannelId());
            data.put("channel_version", SDKInfo.INSTANCE.getChannelVersion());
            data.put("game_biz", SDKInfo.INSTANCE.gameBiz());
        }
        return data;
    }

    public static void kibanaReport(Map<String, Object> data) {
        if (m__m != null && m__m.isRedirect(3)) {
            m__m.invocationDispatch(3, null, data);
            return;
        }
        H5LogProxy.INSTANCE.recordEvent(getKibanaData(data));
    }

    public static String getAsteriskName(String name, boolean isEllipsis) {
        if (m__m != null && m__m.isRedirect(4)) {
            return (String) m__m.invocationDispatch(4, null, name, isEllipsis);
        }
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        // Ellipsis mode keeps at most six characters, so "abcdefgh" becomes "abcdef..." and names
        // of six or fewer characters come back unchanged.
        if (isEllipsis) {
            /**
             * 1、字符数 > 6
             * 2、展示字符前六个 + ‘...’
             */
            if (name.length() > 6) {
                return name.substring(0, 6) + "...";
            }
            return name;
        }

        /**
         * 1、字符数 <= 2，不做处理
         * 2、字符数 > 2 且不足 6 个字符， 第一位字符 + 中间替换成*号的字符 + 最后一位字符
         * 3、字符数 >= 6，取第一位字符+4个*号+最后一位字符
         */
        if (name.length() > 2) {
            String start = name.substring(0, 1);
            String end = name.substring(name.length() - 1);
            String middle = name.substring(1, name.length() - 1);
            StringBuilder middleStr = new StringBuilder();
            // A middle of four or fewer characters means the name is six or fewer, so "abcd"
            // becomes "a**d" while "abcdefgh" becomes "a****h".
            if (middle.length() <= 4) {
                for (int i = 0; i < middle.length(); i++) {
                    middleStr.append("*");
                }
            } else {
                // 中间只会铺4个*号
                middleStr.append("****");
            }
            return start + middleStr.toString() + end;
        }
        return name;
    }

    public static String clientTypeStr(int clientType) {
        if (m__m != null && m__m.isRedirect(5)) {
            return (String) m__m.invocationDispatch(5, null, clientType);
        }
        // Any code other than 2, 8, 14 or 20 maps to "Unknown".
        if (clientType == 2) {
            return "Android";
        } else if (clientType == 8) {
            return "CloudAndroid";
        } else if (clientType == 14) {
            return "WebAndroid";
        } else if (clientType == 20) {
            return "CloudWebAndroid";
        } else {
            return "Unknown";
        }
    }

    /**
     * Matches exactly four characters in a row, each drawn from the same bracket class that
     * singlePattern uses.
     */
    public static final String pattern = "[0-9|a-f|A-F][0-9|a-f|A-F][0-9|a-f|A-F][0-9|a-f|A-F]";
    public static final String singlePattern = "[0-9|a-f|A-F]";
}
