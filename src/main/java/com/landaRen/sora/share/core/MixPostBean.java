package com.landaren.sora.share.core;

/** A post of text, images and links. */
public class MixPostBean extends MysShareBean {
    MixPostBean(String packageName) {
        super(packageName);
    }
}
