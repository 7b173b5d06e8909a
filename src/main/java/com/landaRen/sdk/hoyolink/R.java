package com.landaren.sdk.hoyolink;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int hoyolink_arrow_back_round = 2131230829;
    }
}
