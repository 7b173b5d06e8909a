/*
 * Routes config requests and access checks to three config controllers kept in a map under the
 * companion's name constants. A request starts with the AB-test config; when a controller reports
 * back through the shared callback object and it is the AB-test one, the block-device and
 * memory-limit configs are then requested, while reports from other sources are only logged.
 * Access is granted only if all three controllers allow it, checked in a fixed order that stops at
 * the first refusal.
 */
package com.landaRen.sdk.inner.impl.proxy

import com.torvinor.framework.utils.ComboLog
import com.landaRen.sdk.inner.api.AccessInfo
import com.landaRen.sdk.inner.api.IConfigInnerInterface
import com.landaRen.sdk.inner.api.IInnerLinkConfigController
import com.landaRen.sdk.inner.impl.LinkInnerOpenABTestConfig
import com.landaRen.sdk.inner.impl.LinkInnerOpenBlockDeviceConfig
import com.landaRen.sdk.inner.impl.LinkInnerOpenMemoryConfig

/**
 * Z轴缓存的config接口类
 */
class LinkInnerOpenConfigProxy : IInnerLinkConfigController {

    /**
     * Must be declared before configs, because property initializers run top to bottom and each
     * controller in the map receives this object when it is built.
     */
    private val innerInterface = object : IConfigInnerInterface {
        override fun notifyRequestResult(from: String, result: String) {
            // Only the source name is checked, so any AB-test report starts the other two
            // requests, whatever its result string holds.
            if (from == CONFIG_AB_TEST) {
                // 先请求AB_TEST拿到参数以后再请求其他Config
                requestConfig(CONFIG_BLOCK_DEVICE)
                requestConfig(CONFIG_MEMORY_LIMIT)
            } else {
                ComboLog.v("LinkInnerOpenConfigProxy notifyRequestResult from=$from result=$result")
            }
        }
    }

    /**
     * The keys are the companion constants, so a name not listed here makes requestConfig do
     * nothing and accessOne return false.
     */
    private val configs = mutableMapOf<String, IInnerLinkConfigController>(
        CONFIG_AB_TEST to LinkInnerOpenABTestConfig(CONFIG_AB_TEST, innerInterface),
        CONFIG_BLOCK_DEVICE to LinkInnerOpenBlockDeviceConfig(CONFIG_BLOCK_DEVICE, innerInterface),
        CONFIG_MEMORY_LIMIT to LinkInnerOpenMemoryConfig(CONFIG_MEMORY_LIMIT, innerInterface)
    )

    companion object {

        const val CONFIG_BLOCK_DEVICE = "block_device"

        const val CONFIG_MEMORY_LIMIT = "memory_limit"

        const val CONFIG_AB_TEST = "ab_test"
    }

    override fun request() {
        // 优先请求AB_TEST接口
        requestConfig(CONFIG_AB_TEST)
    }

    override fun access(accessInfo: AccessInfo): Boolean {
        return accessAll(accessInfo)
    }

    /**
     * 接口请求
     */
    fun requestConfig(configName: String) {
        val platform = configs[configName]
        platform?.request()
    }

    /**
     * 所有配置都允许时才返回true
     */
    private fun accessAll(accessInfo: AccessInfo): Boolean {
        // Order is AB-test, block device, then memory limit, and later controllers are not asked
        // once one refuses.
        if (!accessOne(CONFIG_AB_TEST, accessInfo)) {
            return false
        }
        if (!accessOne(CONFIG_BLOCK_DEVICE, accessInfo)) {
            return false
        }
        if (!accessOne(CONFIG_MEMORY_LIMIT, accessInfo)) {
            return false
        }
        return true
    }

    /**
     * 单个配置是否允许，配置不存在时返回false
     */
    fun accessOne(key: String, accessInfo: AccessInfo): Boolean {
        val platform = configs[key]
        // A missing key gives null, and comparing with true turns that null into false.
        return platform?.access(accessInfo) == true
    }
}
