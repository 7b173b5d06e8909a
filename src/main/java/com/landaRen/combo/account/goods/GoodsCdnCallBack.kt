/*
 * Filters the goods list in a CDN response and hands it on to a GoodsPlatformCallBack. Items are
 * removed when they miss the JSON-encoded ID or type filters, and items whose level_min is above
 * the player's role level are kept but marked ineligible. The trimmed JsonObject is then always
 * reported through callback.onFailed, either with code 1000 and the data or with -1 when nothing
 * is left.
 */
package com.landaren.combo.account.goods

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.landaren.combo.account.AccountModule
import com.landaren.combo.account.goods.repository.RemoteRequestGoodsCallBack
import com.landaren.combo.utils.JSONHelper

/**
 * CdnCallBack
 */
class GoodsCdnCallBack(
    val goodsIdList: String?,
    val goodsTypeList: String?,
    private val callback: GoodsPlatformCallBack
) : RemoteRequestGoodsCallBack {

    override fun onSuccess(data: JsonObject?) {
        val goods = data?.get("goods_list") as? JsonArray

        // A missing or non-array goods_list is handled the same as a null response.
        if (data == null || goods == null) {
            callback.onFailed(-1, "cdn response null")
            return
        }
        val tToken = object : TypeToken<ArrayList<String>>() {}.type

        // A null filter string becomes an empty string here, and a null parse result means no
        // filtering, because the isNotEmpty checks below then fail.
        val goodsIdFilterList = JSONHelper.fromJSON<ArrayList<String?>?>(
            goodsIdList ?: "",
            tToken
        )
        val goodsTypeFilterList: ArrayList<String?>? =
            JSONHelper.fromJSON(goodsTypeList ?: "", tToken)

        val iterator = goods.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            val jsonObject = item.asJsonObject

            val goodsId = jsonObject.get("goods_id")?.asString

            val goodsType = jsonObject.get("goods_type")?.asString

            // Both filters apply in turn, so with IDs ["a"] and types ["vip"] an item with id "a"
            // and type "coin" is still removed by the type check; a missing goods_id is removed
            // whenever the ID list is non-empty.
            if (goodsIdFilterList?.isNotEmpty() == true && !goodsIdFilterList.contains(goodsId)) {
                iterator.remove()
                continue
            } else if (goodsTypeFilterList?.isNotEmpty() == true
                && !goodsTypeFilterList.contains(goodsType)
            ) {
                iterator.remove()
                continue
            }

            // A non-numeric role level gives null and skips the level check; with role level "12"
            // and level_min 20, the item stays but gets purchase_eligible false and code 1.
            val serverLevel = AccountModule.roleLevel.toIntOrNull()
            val levelMin = if (jsonObject.has("level_min")) {
                jsonObject["level_min"].asInt
            } else {
                null
            }
            if (serverLevel != null && levelMin != null) {
                if (serverLevel < levelMin) {
                    jsonObject.addProperty("purchase_eligible", false)
                    jsonObject.addProperty("purchase_ineligible_code", 1)
                }
            }
        }

        // iterator.remove changed the array inside data, so the filtered list is what gets passed
        // on.
        if (goods.size() > 0) {
            callback.onFailed(1000, "cdn request success", data) // CDN data is handed over through onFailed with code 1000
        } else {
            callback.onFailed(-1, "cdn goods list empty")
        }
    }

    /**
     * The code and netError are dropped, so every CDN failure reaches the caller as -1.
     */
    override fun onFailed(code: Int, message: String?, netError: Boolean) {
        callback.onFailed(-1, message ?: "error unknown")
    }
}
