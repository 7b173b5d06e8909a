package com.landaren.combo.framework

import android.content.Intent

/**
 * What happened to the engine Activity; the result kinds carry the data of the latest event.
 */
enum class ActivityStatus {
    ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY, ON_REQUEST_PERMISSION_RESULT, ON_ACTIVITY_RESULT;

    class RequestPermissionResultData(val requestCode: Int?, val permission: List<String>?, val grantResult: IntArray)

    class ActivityResultData(val requestCode: Int, val resultCode: Int, val data: Intent?)

    var requestPermissionResultData: RequestPermissionResultData? = null

    var activityResultData: ActivityResultData? = null
}
