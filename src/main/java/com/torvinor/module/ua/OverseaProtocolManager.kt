package com.torvinor.module.ua

/** The agreement page overseas: terms of service and privacy policy. */
object OverseaProtocolManager {
    fun showAgreement(userId: String?, token: String?, showUpdate: Boolean, countryCode: String, generation: Long) {
        AgreementDialog.show(userId, generation, showUpdate, listOf(1, 2))
    }
}
