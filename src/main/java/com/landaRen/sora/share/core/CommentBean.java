package com.landaren.sora.share.core;

/** A comment on a post. */
public class CommentBean extends MysShareBean {
    CommentBean(String packageName) {
        super(packageName);
    }
}
