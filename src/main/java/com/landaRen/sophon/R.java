package com.landaren.sophon;

public final class R {
    private R() {
    }
}
