package com.landaren.combo.interf;

public interface IChannelModule {
    /** The signed-in account, or null before sign-in. */
    LoginData getLoginData();

    String getRoleId();

    String getServerId();

    interface LoginData {
        String getOpenId();
    }
}
