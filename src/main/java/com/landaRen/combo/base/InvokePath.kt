package com.landaren.combo.base

/**
 * An engine call name split at its first '_': "login_login" is module "login", method "login".
 */
class InvokePath(val moduleName: String, val methodName: String, val params: String?, val index: Int) {
    companion object {
        fun fromPath(name: String, params: String?, index: Int = -1): InvokePath {
            val split = name.indexOf('_')
            return if (split < 0) InvokePath(name, "", params, index)
            else InvokePath(name.substring(0, split), name.substring(split + 1), params, index)
        }
    }
}
