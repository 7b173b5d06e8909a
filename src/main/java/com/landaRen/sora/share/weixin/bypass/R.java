package com.landaren.sora.share.weixin.bypass;

public final class R {

    private R() {
        super();
    }
}
