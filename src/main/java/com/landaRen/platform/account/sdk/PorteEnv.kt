package com.landaren.platform.account.sdk

/** The account server's environments; the name goes into the names of the stored files. */
enum class PorteEnv {
    PRODUCT,
    PRE,
    UE,
    DEV,
    SANDBOX,
    PTS
}
