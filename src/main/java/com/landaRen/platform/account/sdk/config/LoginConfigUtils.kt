/*
 * Persists a SwitchConfig as JSON in shared preferences and reads it back. The preferences file
 * name depends on the environment given to setEnv, so setEnv should run before saving or reading,
 * or both use the default file. Both operations do nothing or return null while
 * PorteInfo.applicationContext is null.
 */
package com.landaren.platform.account.sdk.config

import com.google.gson.Gson
import com.landaren.platform.account.sdk.PorteEnv
import com.landaren.platform.account.sdk.PorteInfo
import com.landaren.platform.account.sdk.entity.SwitchConfig
import com.landaren.platform.utilities.PreferenceUtils

/**
 * 缓存登陆配置
 */
internal object LoginConfigUtils {

  private const val SWITCH_CONFIG_KEY = "switch_config"

  private var spName = "porte_sdk_config"

  fun setEnv(env: PorteEnv) {
    // For example, an env whose string form is SANDBOX gives the file porte_sdk_config_SANDBOX.
    spName = "porte_sdk_config_$env"
  }

  fun saveOrUpdate(config: SwitchConfig?) {
    // A config that enables neither password nor SMS login is not stored, so any earlier cached
    // value stays.
    if (config == null || (!config.hasPwdLogin && !config.hasSmsLogin)) {
      return
    }

    PorteInfo.applicationContext?.let {
          val json: String = Gson().toJson(config)
          PreferenceUtils.saveString(it, spName, SWITCH_CONFIG_KEY, json)
        }
  }

  fun obtain(): SwitchConfig? {
    PorteInfo.applicationContext?.let {
      PreferenceUtils.getString(it, spName, SWITCH_CONFIG_KEY)?.let { cache ->
        if (cache.isEmpty()) {
          // A corrupt entry that fails to parse is printed and falls through to the final null.
          return null
        }
        try {
          return Gson().fromJson(cache, SwitchConfig::class.java)
        } catch (ex: Exception) {
          ex.printStackTrace()
        }
      }
    }

    return null
  }
}
