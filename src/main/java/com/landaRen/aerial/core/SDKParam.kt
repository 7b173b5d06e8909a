package com.landaren.aerial.core

/** What the config request tells the server about the app. */
data class SDKParam(val appId: String)
