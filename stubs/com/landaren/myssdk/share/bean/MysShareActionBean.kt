/* Stand-in for the community app's share SDK (an outside SDK that can't be had here). */
package com.landaren.myssdk.share.bean

class MysShareActionBean {
    enum class ShareType { MIX, PIC, COMMENT, INSTANT, FORWARD }

    class ContentBean {
        var text: String? = null
        var img: List<String>? = null
        var linkBean: MutableList<LinkBean> = mutableListOf()
    }

    class LinkBean {
        var linkUrl: String? = null
        var linkContent: String? = null
    }
}
