package com.landaren.sora.share.core

/**
 * A Bilibili dynamic: text, images (local paths or urls) and one topic.
 */
class BiliShareAction private constructor() {
    var shareText: String? = null
    var topic: String? = null
    val images = ArrayList<String>()

    fun setImgList(list: List<String>) {
        images.clear()
        images.addAll(list)
    }

    companion object {
        fun shareDynamic() = BiliShareAction()
    }
}
