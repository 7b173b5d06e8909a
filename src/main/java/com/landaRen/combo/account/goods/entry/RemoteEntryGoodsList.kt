/*
 * Gson model for a response whose goods_list may be null.
 */
package com.landaren.combo.account.goods.entry

import com.google.gson.annotations.SerializedName

data class RemoteEntryGoodsList(
    @SerializedName("goods_list")
    val goodsList: List<RemoteEntryGoods>?
)
