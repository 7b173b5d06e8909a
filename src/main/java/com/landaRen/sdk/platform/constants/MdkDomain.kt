package com.landaRen.sdk.platform.constants

import com.landaren.combo.config.ConfigCenter

/** The agreement pages of the non-passport builds, from the config's url ids. */
object MdkDomain {
    val userAgreement: String get() = ConfigCenter.currentConfig().url("userAgreementURL")
    val privacyAgreement: String get() = ConfigCenter.currentConfig().url("privacyPolicyURL")
}
