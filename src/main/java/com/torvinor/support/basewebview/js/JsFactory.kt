/*
 * Maps a bridge message's "type" field to a bridge object that can be run. Built-in types sit in a
 * fixed map and come back as the same shared instance on every call. Types added through register
 * come back as a fresh clone on each call, and the built-in map is checked first.
 */
package com.torvinor.support.basewebview.js

import android.text.TextUtils

import com.landaRen.support.utils.LogUtils

import org.json.JSONObject

/**
 *  提供根据jsBridge 数据构造 可执行的 jsBridge
 */
object JsFactory {

    private val globalBridge = mutableMapOf<String, BaseBridge>()
    private val cacheBridge = mutableMapOf<String, BaseBridge>()

    init {
        globalBridge["getHTTPRequestHeaders"] = GetHttpHeaderBridge()
        globalBridge["getGameVolume"] = GetVolumeBridge()
        globalBridge["getAudioEffectsVolume"] = GetAudioEffectsVolumeBridge()
        globalBridge["getVoiceVolume"] = GetVoiceVolumeBridge()
        globalBridge["getBGMVolume"] = GetBgmVolumeBridge()
        globalBridge["onMenuSharePlatforms"] = GetShareChannelBridge()
        globalBridge["getMemory"] = GetMemoryBridge()
    }
    /**
     * 解析JS数据，生成对应的BaseBridge对象，未找到则返回null
     * */
    fun create(msg: String?) : BaseBridge? {
        // Null or empty input returns null, and so does JSON that fails to parse.
        if (TextUtils.isEmpty(msg)) return null
        try {
            val jsonObject = JSONObject(msg)
            val type = jsonObject.optString("type")
            if (globalBridge.containsKey(type)) {
                return globalBridge[type]
            }
            // This is only reached when no built-in entry has this name, so registering under a
            // built-in name never affects lookups.
            if (cacheBridge.containsKey(type)) {
                return cacheBridge[type]?.clone()
            }
        } catch (e: Exception) {
            LogUtils.e("Js bridge error , msg is $msg,error is $e")
        }
        return null
    }


    /**
     * 注册缓存的[bridge]及其名称[name]，获取时返回其clone副本
     * 注意：全局的bridge优先匹配，注册时需要避免与其重名
     * */
    fun register(name: String, bridge: BaseBridge) {
        // A repeated name replaces the earlier bridge.
        cacheBridge[name] = bridge
    }

    fun remove(name: String) {
        cacheBridge.remove(name)
    }
}
