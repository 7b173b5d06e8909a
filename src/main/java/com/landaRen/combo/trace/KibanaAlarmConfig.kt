package com.landaren.combo.trace

object KibanaAlarmConfig {
    /** Every request that did not end in HTTP 200 raises an alarm; a null code means no answer came. */
    fun needReport(httpCode: Int?, url: String): Boolean = httpCode != 200
}
