package com.landaren.sora.share.xhs;

public final class R {

    private R() {
        super();
    }
}
