package com.landaren.combo.interf;

import com.torvinor.module.platform.data.UserData;

public interface IChannelModule {
    /** The signed-in user, or null before sign-in. */
    UserData getLoginData();

    String getRoleId();

    String getServerId();
}
