package com.torvinor.module.ua.data

import com.google.gson.annotations.SerializedName

/** The server's version compare: whether the agreement differs from the version asked about, and its current version. */
class UserAgreementInfoEntity {
    var modified: Boolean = false

    @SerializedName("user_agreement")
    var userAgreement: Version = Version()

    class Version {
        var major: Int = 0
        var minimum: Int = 0
        var language: String = ""
    }
}
