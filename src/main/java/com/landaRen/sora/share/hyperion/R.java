package com.landaren.sora.share.hyperion;

public final class R {

    private R() {
        super();
    }
}
