/*
 * Stores a global volume plus separate effects, voice and background-music volumes for web
 * content, each clamped to 0..100, with -1 meaning unset. The specific getters fall back to the
 * global value and then to 100. setGameVolumes parses a JSON object and updates only the specific
 * volumes it contains. The global volume is changed only through setWebViewVolume.
 */
package com.torvinor.support.basewebview

import org.json.JSONException
import org.json.JSONObject

object WebViewVolume {

    const val AUDIO_EFFECTS_VOLUME = "audio_effects_volume"

    //语音音量
    const val VOICE_VOLUME = "voice_volume"

    //背景音量，传入音量值范围为 0~100
    const val BGM_VOLUME = "bgm_volume"

    // 全局音量
    private var webViewVolume = -1
    // 音效音量
    private var webViewAudioEffectsVolume = -1
    // 语音音量
    private var webViewVoiceVolume = -1
    // 背景音量
    private var webViewBgmVolume = -1

    /**
     * The global getter falls back to the effects volume, the reverse of the effects getter, so
     * setting only effects to 30 makes both report 30.
     */
    fun getsWebViewVolume(): Int {
        if (webViewVolume != -1) {
            return webViewVolume
        }

        return if (webViewAudioEffectsVolume != -1) {
            webViewAudioEffectsVolume
        } else 100
    }

    fun getWebViewAudioEffectsVolume(): Int {
        if (webViewAudioEffectsVolume != -1) {
            return webViewAudioEffectsVolume
        }

        return if (webViewVolume != -1) {
            webViewVolume
        } else 100

    }

    /**
     * Voice and background music ignore the effects volume: with only effects set, this still
     * reports 100.
     */
    fun getWebViewVoiceVolume(): Int {
        if (webViewVoiceVolume != -1) {
            return webViewVoiceVolume
        }

        return if (webViewVolume != -1) {
            webViewVolume
        } else 100

    }

    fun getWebViewBgmVolume(): Int {
        if (webViewBgmVolume != -1) {
            return webViewBgmVolume
        }

        return if (webViewVolume != -1) {
            webViewVolume
        } else 100

    }

    /**
     * 设置全局音量大小
     */
    fun setWebViewVolume(volume: Int) {

        // A volume of 150 is stored as 100 and -5 as 0, so once this is called the global volume
        // can never return to unset.
        webViewVolume = volume
        if (volume > 100) {
            webViewVolume = 100
        }
        if (webViewVolume < 0) {
            webViewVolume = 0
        }
    }

    /**
     * 设置webview音效大小
     *
     */
    private fun setWebViewAudioEffectsVolume(volume: Int) {

        webViewAudioEffectsVolume = volume
        if (volume > 100) {
            webViewAudioEffectsVolume = 100
        }
        if (webViewAudioEffectsVolume < 0) {
            webViewAudioEffectsVolume = 0
        }
    }

    /**
     * 设置webview语音大小
     */
    private fun setWebViewVoiceVolume(volume: Int) {

        webViewVoiceVolume = volume
        if (volume > 100) {
            webViewVoiceVolume = 100
        }
        if (webViewVoiceVolume < 0) {
            webViewVoiceVolume = 0
        }
    }

    /**
     * 设置webview背景音乐大小
     */
    private fun setWebViewBgmVolume(volume: Int) {

        webViewBgmVolume = volume
        if (volume > 100) {
            webViewBgmVolume = 100
        }
        if (webViewBgmVolume < 0) {
            webViewBgmVolume = 0
        }
    }

    /**
     * 设置webview音量大小
     */
    fun setGameVolumes(jsonVolumesStr: String) {
        try {
            val jsonObject = JSONObject(jsonVolumesStr)
            // A missing key, or one optInt cannot read as a number, gives -1 and leaves that
            // volume unchanged; an explicit -1 is treated the same way.
            val audioEffectsVolume = jsonObject.optInt(AUDIO_EFFECTS_VOLUME, -1)
            val voiceVolume = jsonObject.optInt(VOICE_VOLUME, -1)
            val bgmVolume = jsonObject.optInt(BGM_VOLUME, -1)
            if (audioEffectsVolume != -1) {
                setWebViewAudioEffectsVolume(audioEffectsVolume)
            }
            if (voiceVolume != -1) {
                setWebViewVoiceVolume(voiceVolume)
            }
            if (bgmVolume != -1) {
                setWebViewBgmVolume(bgmVolume)
            }
        } catch (e: JSONException) {
            // Only the JSONObject constructor can throw here, so invalid JSON updates nothing.
            e.printStackTrace()
        }
    }
}
