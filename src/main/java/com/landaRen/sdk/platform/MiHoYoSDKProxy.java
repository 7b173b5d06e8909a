package com.landaRen.sdk.platform;

/** What the MDK platform keeps of the game's calls: the order id of its last pay. */
public class MiHoYoSDKProxy {
    private static final MiHoYoSDKProxy INSTANCE = new MiHoYoSDKProxy();
    private volatile String lastOrderId;

    public static MiHoYoSDKProxy getInstance() {
        return INSTANCE;
    }

    public String getLastOrderId() {
        return lastOrderId;
    }

    public void setLastOrderId(String lastOrderId) {
        this.lastOrderId = lastOrderId;
    }
}
