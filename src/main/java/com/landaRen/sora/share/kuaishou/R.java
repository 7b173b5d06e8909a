package com.landaren.sora.share.kuaishou;

public final class R {

    private R() {
        super();
    }
}
