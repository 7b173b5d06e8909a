package com.landaren.sora.share.weibo;

public final class R {

    private R() {
        super();
    }
}
