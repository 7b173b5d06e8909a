/*
 * Defines the fixed set of deployment targets, each pairing a region ("Cn" or "Os") with a stage.
 * Each target carries the config base URL and the upload endpoint used for it. getEnvironment
 * turns two free-form strings into one of these singletons.
 */
package com.landaren.aerial.core.utils

/**
 * isDev is true only for the two Dev objects.
 */
internal sealed class Environment(val name: String, val isDev: Boolean, val configBaseUrl: String, val uploadUrl: String) {
    object CnProd : Environment("CnProd", false, "https://config.cn.example/", "https://upload.cn.example/adsdk/dataUpload")
    object OsProd : Environment("OsProd", false, "https://config.os.example/", "https://upload.os.example/adsdk/dataUpload")
    /**
     * The Prev and Sand variants reuse their region's production upload endpoint; only the config
     * base URL differs.
     */
    object CnPrev : Environment("CnPrev", false, "https://config-prev.cn.example/", "https://upload.cn.example/adsdk/dataUpload")
    object OsPrev : Environment("OsPrev", false, "https://config-prev.os.example/", "https://upload.os.example/adsdk/dataUpload")
    object CnDev : Environment("CnDev", true, "https://config-dev.cn.example/", "https://upload-dev.cn.example/adsdk/dataUpload")
    object OsDev : Environment("OsDev", true, "https://config-dev.os.example/", "https://upload-dev.os.example/adsdk/dataUpload")
    object CnSand : Environment("CnSand", false, "https://config-sand.cn.example/", "https://upload.cn.example/adsdk/dataUpload")
    object OsSand : Environment("OsSand", false, "https://config-sand.os.example/", "https://upload.os.example/adsdk/dataUpload")
    companion object {
        /**
         * Unknown values never fail. Any env other than "sand", "dev" or "prev" selects
         * production, and any area other than "os" selects the Cn variant. Example: ("dev", "os")
         * gives OsDev, while ("test", "") gives CnProd.
         */
        fun getEnvironment(env: String, area: String): Environment {
            return when(env) {
                "sand" -> when (area) {
                    "os" -> OsSand
                    else -> CnSand
                }
                "dev" -> when (area) {
                    "os" -> OsDev
                    else -> CnDev
                }
                "prev" -> when (area) {
                    "os" -> OsPrev
                    else -> CnPrev
                }
                else -> when (area) {
                    "os" -> OsProd
                    else -> CnProd
                }
            }
        }
    }
}
