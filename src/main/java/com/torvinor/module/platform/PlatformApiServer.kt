package com.torvinor.module.platform

/** The channel login verify's answer, as PluginUtils.LoginCallback receives it. */
object PlatformApiServer {
    class LoginVerifyEntity {
        var openId: String = ""
        var comboToken: String = ""
        var accountType: Int = 0
    }
}
