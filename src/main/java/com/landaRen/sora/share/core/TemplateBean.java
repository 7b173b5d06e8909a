package com.landaren.sora.share.core;

/** A post from a template. */
public class TemplateBean extends MysShareBean {
    TemplateBean(String packageName) {
        super(packageName);
    }
}
