package com.torvinor.module.ua

/** The agreement page of the CN build: user agreement, privacy policy, minors' policy and third-party sharing. */
object ProtocolManager {
    fun showAgreement(userId: String?, token: String?, showUpdate: Boolean, generation: Long) {
        AgreementDialog.show(userId, generation, showUpdate, listOf(1, 2, 4, 5))
    }
}
