/*
 * One callback for each AerialEvent, with a message alongside it.
 */
package com.landaren.aerial.core.api

import com.landaren.aerial.core.bean.AerialEvent

interface IAerialEventListener {
    fun onReceiveEvent(event: AerialEvent, msg: String)
}
