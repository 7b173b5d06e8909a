package com.landaren.sora.share.bilibili;

public final class R {

    private R() {
        super();
    }
}
