/* Stand-in for the community app's share SDK (an outside SDK that can't be had here). */
package com.landaren.myssdk.share.utils

interface MysShareStatusListener {
    fun onShareStart()
    fun onShareCancel()
    fun onShareSuccess()
    fun onShareError(errorCode: Int)
}
