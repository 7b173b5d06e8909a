/*
 * Checks that every listed permission is granted and reads a whole file as text.
 */
package com.landaren.aerial.core.param.util

import android.content.Context
import android.content.pm.PackageManager
import java.io.File

internal object CommonUtil {
    /**
     * An empty list counts as all granted.
     */
    fun allPermissionsGranted(context: Context, perms: List<String>): Boolean =
        perms.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    fun loadFileAsString(path: String): String = File(path).readText()
}
