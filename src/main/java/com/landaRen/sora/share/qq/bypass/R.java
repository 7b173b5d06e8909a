package com.landaren.sora.share.qq.bypass;

public final class R {

    private R() {
        super();
    }
}
