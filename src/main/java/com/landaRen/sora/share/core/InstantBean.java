package com.landaren.sora.share.core;

/** An instant (short) post. */
public class InstantBean extends MysShareBean {
    InstantBean(String packageName) {
        super(packageName);
    }
}
