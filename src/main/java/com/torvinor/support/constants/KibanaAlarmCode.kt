package com.torvinor.support.constants

/** The code of a network alarm by how the request ended. */
enum class KibanaAlarmCode(val code: Int) {
    CODE_SUCCESS(0),
    CODE_NET_OTHER(1),
    CODE_NET_4XX(4),
    CODE_NET_5XX(5),
    CODE_NET_EXCEPTION(-1)
}
