package com.torvinor.support.basewebview;

import com.landaren.combo.language.MultiLangManager;

/**
 * The web view's texts: the SDK's text for a language key.
 */
public class Tools {
    public static String getString(String key) {
        return MultiLangManager.INSTANCE.getString(key);
    }
}
