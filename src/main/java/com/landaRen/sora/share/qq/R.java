package com.landaren.sora.share.qq;

public final class R {

    private R() {
        super();
    }
}
