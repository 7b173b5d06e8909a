/*
 * Keeps a PorteBoxConfig in memory, seeded from shared preferences when the object is first used
 * and refreshed by fetch from an environment-specific host. A successful fetch replaces the
 * in-memory copy and writes it back as JSON, so the next seeding starts from it. fetch clears
 * configReady before the request and sets it again on success or failure. whenBoxReady polls that
 * flag to run code on the main thread once a fetch ends or a timeout passes. checkManufacturer
 * reads whichever config is current to decide whether this device is blacklisted.
 */
package com.landaren.platform.account.sdk.config

import android.os.Build
import android.os.Handler
import android.os.Looper
import com.landaren.platform.account.sdk.PorteEnv
import com.landaren.platform.account.sdk.PorteInfo
import com.landaren.platform.account.sdk.network.HttpUtils
import com.landaren.platform.account.sdk.network.dispatchDefault
import com.landaren.platform.account.sdk.network.simpleSubscribe
import com.landaren.platform.account.sdk.utils.PorteH5logUtils
import com.landaren.platform.account.sdk.utils.PorteLogUtils
import com.landaren.platform.utilities.JsonHelper
import com.landaren.platform.utilities.PreferenceUtils
import com.landaren.platform.utilities.XDeviceUtils
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * [PorteBoxConfig]的配置管理类，缓存从SharePref中读取
 */
object PorteBoxConfigManager {
  private const val SP_NAME: String = "porte_box_config"
  private const val BOX_KEY: String = "configs"
  internal var porteBoxConfig: PorteBoxConfig? = null
  /**
   * Written by the network callback and read by the polling thread in whenBoxReady, so it must
   * stay volatile.
   */
  @Volatile
  internal var configReady: Boolean = false

  //拉取接口区分测试域名
  private const val HOST_DEV = "https://dev-static.example/api/"
  private const val HOST_SANDBOX = "https://sandbox-static.example/"
  private const val HOST_PRODUCT = "https://static.example/"

  /**
   * Entries are lower case because they are compared with the lower-cased Build.MANUFACTURER.
   */
  private val SPECIAL_MANUFACTURER = setOf("xiaomi","blackshark")

  init {
    val config = PorteInfo.applicationContext?.let {
      PreferenceUtils.getString(it, SP_NAME, BOX_KEY)
    }

    if (!config.isNullOrEmpty()) {
      porteBoxConfig = JsonHelper.fromJSON(config, PorteBoxConfig::class.java)
    }
  }

  /**
   * 在[waitTimeOut]时间内或获取配置完毕后，在主线程执行传入的[block]
   */
  fun whenBoxReady(block: () -> Unit, waitTimeOut: Long) {
    Thread {
      var costTime = 0L
      // Polling happens in 200 ms steps, so a timeout of 300 gives two sleeps and about 400 ms of
      // waiting. If no fetch is running, the flag can stay false and the full timeout is spent.
      while (costTime < waitTimeOut && !configReady) {
        Thread.sleep(200L)
        costTime += 200L
      }

      Handler(Looper.getMainLooper()).post {
        block.invoke()
      }

    }.start()
  }

  fun obtain(): PorteBoxConfig? {
    return porteBoxConfig
  }

  /**
   * 判断当前设备是否是特殊厂商，并返回一些特殊配置
   */
  fun checkManufacturer(): ManufacturerCheckResult? {
    return try {
      val config: PorteBoxConfig? = obtain()
      val getPhoneBlackList: BlackListConfig? = config?.getPhoneBlackList
      PorteH5logUtils.report("box", "check_manufacturer",
          hashMapOf("stage" to "call", "msg" to getPhoneBlackList?.toString()))
      if (getPhoneBlackList == null) {
        return null
      }
      val manufacturerConfig:List<ManufacturerConfig>? = getPhoneBlackList.disabledManufacturer
      if (manufacturerConfig == null){
        return null
      }
      val manufacturer = Build.MANUFACTURER.lowercase(Locale.ROOT)
      PorteLogUtils.i("manufacturer: $manufacturer")
      // The comparison ignores case, so a config value of Xiaomi matches a device reporting
      // xiaomi.
      val specialConfigs = manufacturerConfig.filter { manufacturer.compareTo(it.manufacturer, ignoreCase = true) == 0 }
      if (specialConfigs.isEmpty()){
        return null
      }
      // When several entries match, only the first is used.
      val randomConfig = specialConfigs.first()
      // For these manufacturers the MIUI version name must appear in disabledVersions before a
      // result is returned. Every other matched manufacturer is blocked whatever its version.
      if (SPECIAL_MANUFACTURER.contains(manufacturer)){
        val miuiVersion = XDeviceUtils.getSystemProperty("ro.miui.ui.version.name")
        PorteLogUtils.i("miui version: $miuiVersion")
        PorteH5logUtils.report("box", "check_manufacturer",
            hashMapOf("stage" to "check_miui", "msg" to miuiVersion))
        if(randomConfig.disabledVersions?.contains(miuiVersion) == true){
          ManufacturerCheckResult(true, randomConfig.timeout)
        } else {
          null
        }
      } else {
        ManufacturerCheckResult(true, randomConfig.timeout)
      }
    } catch (throwable: Throwable){
      PorteH5logUtils.alarm("box", "check_manufacturer", -1, throwable.message.toString())
      throwable.printStackTrace()
      null
    }

  }

  internal fun fetch(env: PorteEnv) {
    val host = when (env) {
      PorteEnv.SANDBOX -> HOST_SANDBOX
      // PTS and DEV share the dev host. Every other environment, production included, uses the
      // production host.
      PorteEnv.PTS, PorteEnv.DEV -> HOST_DEV
      else -> HOST_PRODUCT
    }

    // If no service can be created, the method returns before touching configReady.
    val create = HttpUtils.create(ConfigApiService::class.java, host) ?: return
    // The flag is cleared before the request so that waiters started now block until this fetch
    // finishes.
    configReady = false
    create.getBoxConfig(appId = PorteInfo.appId,
            clientType = if (PorteInfo.clientType == "28" || PorteInfo.clientType == "27") {
                //客户端类型28、27按2上报
                "2"
              } else {
                PorteInfo.clientType
              }
        )
        .timeout(3L, TimeUnit.SECONDS)
        .dispatchDefault()
        .simpleSubscribe(onSuccess = {
          porteBoxConfig = it
          PorteInfo.applicationContext?.let { ctx -> PreferenceUtils.saveString(ctx, SP_NAME, BOX_KEY, JsonHelper.toJSONString(it)) }
          configReady = true
        }, onError = {
          PorteLogUtils.w("get box config fail", it)
          configReady = true
        })
  }
}
