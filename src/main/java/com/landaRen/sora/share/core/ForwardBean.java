package com.landaren.sora.share.core;

/** A forward of a post or instant. */
public class ForwardBean extends MysShareBean {
    ForwardBean(String packageName) {
        super(packageName);
    }
}
