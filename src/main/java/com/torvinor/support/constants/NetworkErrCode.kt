package com.torvinor.support.constants

/** Why a request failed before an answer came. */
enum class NetworkErrCode(val code: String) {
    NO_ERROR("0"),
    DOMAIN_EXCEPTION("-1"),
    HOST_EXCEPTION("-2"),
    ROUTE_EXCEPTION("-3"),
    TIMEOUT_EXCEPTION("-4"),
    IO_EXCEPTION("-5"),
    UNKONOWN_EXCEPTION("-6")
}
