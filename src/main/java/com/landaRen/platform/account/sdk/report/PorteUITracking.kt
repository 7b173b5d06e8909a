/*
 * Records each login screen's progress as a category "ui" event, with one event name per login
 * method and the caller's stage string as its only parameter.
 */
package com.landaren.platform.account.sdk.report

import com.landaren.platform.account.sdk.utils.PorteH5logUtils

/** The login screens' steps, sent to the log service. */
object PorteUITracking {
    fun reportPwdLogin(stage: String) = PorteH5logUtils.report("ui", "pwd_login", mapOf("stage" to stage))

    fun reportSmsLogin(stage: String) = PorteH5logUtils.report("ui", "sms_login", mapOf("stage" to stage))

    fun reportOneKeyLogin(stage: String) = PorteH5logUtils.report("ui", "onekey_login", mapOf("stage" to stage))

    fun reportQRLogin(stage: String) = PorteH5logUtils.report("ui", "qr_login", mapOf("stage" to stage))
}
