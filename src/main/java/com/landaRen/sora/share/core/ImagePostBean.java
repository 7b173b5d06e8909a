/*
 * Made through MysShareBean.imgPost; its constructor is package-private.
 */
package com.landaren.sora.share.core;

/** An image post. */
public class ImagePostBean extends MysShareBean {
    ImagePostBean(String packageName) {
        super(packageName);
    }
}
