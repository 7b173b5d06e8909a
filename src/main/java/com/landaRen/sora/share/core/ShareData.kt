/*
 * Holds the payload for one share request, with every field defaulted so callers set only what a
 * target needs; getSystemShareContent folds the text fields into one plain string.
 */
package com.landaren.sora.share.core

data class ShareData(
    val title: String = "",
    val content: String = "",
    val img: ImageEntity? = null,
    val link: String = "",
    val mysShareBean: MysShareBean? = null,
    val biliShareAction: BiliShareAction? = null,
    val images: List<ImageEntity>? = null,
    val autoDegrade: Boolean = false,
    val targetAppInfo: ShareTargetAppInfo? = null
) {

    // Joins the non-blank parts of title, content and link with newlines.
    fun getSystemShareContent(): String {
        // Branches on link, then title, then content, where whitespace-only counts as blank; e.g.
        // title "A", content " ", link "u" gives "A\nu".
        return if (link.isBlank()) {
            if (title.isBlank()) {
                content
            } else if (content.isBlank()) {
                title
            } else {
                "$title\n$content"
            }
        } else if (title.isBlank()) {
            if (content.isBlank()) {
                link
            } else {
                "$content\n$link"
            }
        } else if (content.isBlank()) {
            if (title.isBlank()) {
                link
            } else {
                "$title\n$link"
            }
        } else {
            "$title\n$content\n$link"
        }
    }

}
