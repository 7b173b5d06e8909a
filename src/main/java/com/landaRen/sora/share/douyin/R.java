package com.landaren.sora.share.douyin;

public final class R {

    private R() {
        super();
    }
}
