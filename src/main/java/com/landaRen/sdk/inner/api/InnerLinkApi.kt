package com.landaRen.sdk.inner.api

/** The activity page a check is for. */
data class AccessInfo(val activityId: String)

/** One inner-open config: fetched from the game's server, then asked whether a page may open inside the game. */
interface IInnerLinkConfigController {
    fun request()

    fun access(accessInfo: AccessInfo): Boolean
}

/** How a config tells its owner that its request ended; result is the config's data, "" on failure. */
interface IConfigInnerInterface {
    fun notifyRequestResult(from: String, result: String)
}
