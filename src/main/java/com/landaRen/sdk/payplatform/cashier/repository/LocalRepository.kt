/*
 * Stores SDK values in one private SharedPreferences file: free-form string entries for script
 * callers, the last chosen pay type per account, and the device id. Every method first fetches the
 * context. When there is none, reads return an empty string and writes do nothing. The pay type is
 * kept as a JSON object whose "value" field holds the choice, so other fields in that object
 * survive a save. Writes use apply, which commits asynchronously.
 */
package com.landaren.sdk.payplatform.cashier.repository

import android.content.Context
import android.content.SharedPreferences
import com.landaren.sdk.payplatform.utils.ContextUtils
import org.json.JSONObject

internal object LocalRepository {

    private const val SP_NAME: String = "mihoyo_lasion_pay_sdk"

    // 设备id
    private const val DEVICE_ID_KEY = "device_id"

    //选中的支付方式, %s为accountId
    private const val SELECT_PAY_TYPE_KEY = "mihoyo-payment:%s_selected-pay-type"

    /**
     * The accountId fills the %s slot. A null accountId is formatted as the text null, so all null
     * callers share one key.
     */
    private fun getSelectPayKey(accountId: String?): String {
        return String.format(SELECT_PAY_TYPE_KEY, accountId)
    }

    /**
     * Returns an empty string both when there is no context and when the key is absent.
     */
    fun jsGetCachedValue(key: String?): String? {
        val context = ContextUtils.getContext() ?: return ""
        val sp: SharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        return sp.getString(key, "")
    }

    fun jsSaveValue(key: String?, value: String?) {
        val context = ContextUtils.getContext() ?: return
        val sp: SharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        sp.edit().putString(key, value).apply()
    }

    fun jsRemoveValue(key: String?) {
        val context = ContextUtils.getContext() ?: return
        val sp: SharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        sp.edit().remove(key).apply()
    }

    /**
     * 获取选择的支付方式
     */
    fun getSelectPayType(accountId: String?): String {
        val context = ContextUtils.getContext() ?: return ""
        val sp: SharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        // A missing entry gives an empty string, which JSONObject rejects. That exception, or a
        // stored object lacking "value", is caught and an empty string is returned.
        val jsonStr = sp.getString(getSelectPayKey(accountId), "")
        try {
            // Any non-string value is converted with toString.
            return JSONObject(jsonStr).get("value").toString()
        } catch (e: Exception) {
        }
        return ""
    }

    /**
     * 保存选择的支付方式
     */
    fun saveSelectPayType(accountId: String?, selectPayType: String) {
        val context = ContextUtils.getContext() ?: return
        val sp: SharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        val selectPayKey = getSelectPayKey(accountId)
        val oldJsonStr = sp.getString(selectPayKey, "")
        // The existing JSON is parsed so that its other fields are kept. If the stored text does
        // not parse, the method returns without writing and the old entry stays.
        val jsonObj = try {
            val jsonObj = if (oldJsonStr.isNullOrEmpty()) {
                JSONObject()
            } else {
                JSONObject(oldJsonStr)
            }
            jsonObj.put("value", selectPayType)
            jsonObj
        } catch (e: Exception) {
            return
        }
        sp.edit().putString(selectPayKey, jsonObj.toString()).apply()
    }

    /**
     * 获取设备id
     */
    fun getDeviceID(): String? {
        // Returns an empty string when there is no context or no saved id, so callers cannot tell
        // these cases apart.
        val context = ContextUtils.getContext() ?: return ""
        val sp: SharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        return sp.getString(DEVICE_ID_KEY, "")
    }

    /**
     * 保存设备id
     */
    fun saveDeviceID(deviceId: String) {
        val context = ContextUtils.getContext() ?: return
        val sp: SharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        sp.edit().putString(DEVICE_ID_KEY, deviceId).apply()
    }
}
