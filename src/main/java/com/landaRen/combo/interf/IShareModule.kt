package com.landaren.combo.interf

interface IShareModule {
    /** Shares what params (JSON) describe; the result goes to callback. */
    fun share(params: String?, callback: IShareCallback?)

    /** The combo platform numbers the game's share config enables, as a JSON array. */
    fun usableShareChannels(): String

    interface IShareCallback {
        fun onShareResult(code: Int, msg: String, vararg extra: Pair<String, Any>)
    }
}
