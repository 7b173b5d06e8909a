/*
 * Finds where a display cutout sits on screen and whether the device reports one. getNotchRect
 * reads the platform DisplayCutout insets on Android P and later. The HasNotchInScreen checks
 * instead probe vendor system classes, properties or features through reflection or the package
 * manager, and they log and return false when anything fails. The size methods choose a notch
 * width and height from system dimensions, vendor calls or fixed values, then pass them to
 * width2Rect. width2Rect centres a rectangle of that size on the screen edge named by
 * DisplayOrientation, which getDisplayRotation derives from the current display rotation.
 */
package com.landaren.platform.utilities.ui

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.Log
import android.view.Surface

object LiuHaiScreenUtils {
    private const val TAG = "HoYoLink"

    /**
     * In width2Rect, PORTRAIT_0 puts the notch on the top edge, PORTRAIT_180 on the bottom,
     * LANDSCAPE_90 on the left and LANDSCAPE_270 on the right.
     */
    enum class DisplayOrientation {
        PORTRAIT_0,
        PORTRAIT_180,
        LANDSCAPE_90,
        LANDSCAPE_270
    }

    /**
     * Returns null below Android P, when the decor view has no root insets yet or there is no
     * cutout.
     */
    fun getNotchRect(activity: Activity): Rect? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
        // rootWindowInsets is null until the decor view is attached to a window, so a call made
        // too early returns null.
        val rootInsets = activity.window.decorView.rootWindowInsets
        if (rootInsets != null && rootInsets.displayCutout != null) {
            val rects = rootInsets.displayCutout!!.boundingRects
            return if (rects != null && rects.size > 0) {
                rects[0] //assume only one Rect
            } else null
        }
        return null
    }

    fun huaweiHasNotchInScreen(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        var ret = false
        try {
            val classLoader = context.classLoader
            val aClazz = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil")
            val aMethod = aClazz.getMethod("hasNotchInScreen")
            // The reflected method is static, so the class object passed as receiver is ignored. A
            // result that is not a Boolean throws ClassCastException, which the last catch turns
            // into false.
            ret = aMethod.invoke(aClazz) as Boolean
            Log.i(TAG, "huawei hasNotchInScreen:$ret")
        } catch (e: ClassNotFoundException) {
            Log.e(TAG, "huawei hasNotchInScreen ClassNotFoundException")
        } catch (e: NoSuchMethodException) {
            Log.e(TAG, "huawei hasNotchInScreen NoSuchMethodException")
        } catch (e: Exception) {
            Log.e(TAG, "huawei hasNotchInScreen Exception")
        }
        Log.i(TAG, "is huawei ret:$ret")
        return ret
    }

    fun oppoHasNotchInScreen(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        var ret = false
        // 通过包管理器查看是否支持该特性
        try {
            // Only the presence of a named system feature is checked here, and it gives no size.
            ret =
                context.packageManager.hasSystemFeature("com.oppo.feature.screen.heteromorphism")
            Log.i(TAG, "oppo hasNotchInScreen:$ret")
        } catch (e: Exception) {
            Log.e(TAG, "oppo hasNotchInScreen Exception")
        }
        Log.e(TAG, "is oppo ret:$ret")
        return ret
    }

    fun vivoHasNotchInScreen(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        var ret = false
        try {
            val classLoader = context.classLoader
            val aClazz = classLoader.loadClass("android.util.FtFeature")
            val aMethod = aClazz.getMethod("isFeatureSupport", Int::class.java)
            // The reflected call takes a single int flag, and any failure leaves ret false.
            ret = aMethod.invoke(aClazz, 0x20) as Boolean
            Log.i(TAG, "vivo hasNotchInScreen:$ret")
        } catch (e: ClassNotFoundException) {
            Log.e(TAG, "vivo hasNotchInScreen ClassNotFoundException")
        } catch (e: NoSuchMethodException) {
            Log.e(TAG, "vivo hasNotchInScreen NoSuchMethodException")
        } catch (e: Exception) {
            Log.e(TAG, "vivo hasNotchInScreen Exception")
        }
        Log.i(TAG, "is vivo ret:$ret")
        return ret
    }

    fun xiaomiHasNotchInScreen(activity: Activity?): Boolean {
        if (activity == null) {
            return false
        }
        var re = 0 //0 is not notch
        try {
            val classLoader = activity.classLoader
            val aClazz = classLoader.loadClass("android.os.SystemProperties")
            val aMethod = aClazz.getMethod("getInt", String::class.java, Int::class.java)
            // The property is read with a default of 0, and only the value 1 counts as a notch, so
            // 0 or any other value returns false.
            re = aMethod.invoke(aClazz, "ro.miui.notch", 0) as Int
            Log.i(TAG, "xiaomi hasNotchInScreen:$re")
        } catch (e: Exception) {
            Log.e(TAG, "xiaomi hasNotchInScreen Exception：$e")
        }
        Log.i(TAG, "is xiaomi ret:$re")
        return re == 1
    }

    /**
     * @param activity
     * @param displayOritation DisplayOrientation
     * @return the notch rect, or null on failure
     */
    fun xiaomiNotchSize(activity: Activity, displayOritation: DisplayOrientation): Rect? {
        return try {
            // The notch height comes from the system status bar height dimension, and a missing
            // resource gives 0.
            var resourceId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
            var height = if (resourceId > 0) {
                val statusBarHeight = activity.resources.getDimensionPixelSize(resourceId)
                statusBarHeight
            } else 0

            resourceId = activity.resources.getIdentifier("notch_width", "dimen", "android")
            // If notch_width is missing, the width is 0 and the result is a zero-width rect
            // centred on the edge rather than null. Null comes only from a thrown error.
            val notchWidth = if (resourceId > 0) {
                activity.resources.getDimensionPixelSize(resourceId)
            } else 0
            width2Rect(activity, notchWidth, height, displayOritation)
        } catch (_: Throwable) {
            null
        }
    }

    fun vivoNotchSize(activity: Activity, displayOritation: DisplayOrientation): Rect {
        // Fixed sizes of 100 and 27 are passed through ScreenTools.getDp2px instead of being
        // queried from the device.
        val notchWidth = ScreenTools.getDp2px(100)
        val notchHeight = ScreenTools.getDp2px(27)
        return width2Rect(activity, notchWidth, notchHeight, displayOritation)
    }

    fun oppoNotchSize(activity: Activity, displayOritation: DisplayOrientation): Rect {
        // These values reach width2Rect as raw pixel counts with no density conversion, unlike the
        // previous method.
        val notchWidth = 324
        val notchHeight = 80
        return width2Rect(activity, notchWidth, notchHeight, displayOritation)
    }

    fun getHuaweiNotchSize(activity: Activity, displayOritation: DisplayOrientation): Rect {
        // Because ret defaults to [0, 0], a reflection failure returns a zero-size rect at the
        // screen edge rather than null.
        var ret = intArrayOf(0, 0)
        try {
            val classLoader = activity.classLoader
            val aClazz = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil")
            val aMethod = aClazz.getMethod("getNotchSize")
            ret = aMethod.invoke(aClazz) as IntArray
            return width2Rect(activity, ret[0], ret[1], displayOritation)
        } catch (e: ClassNotFoundException) {
            Log.e(TAG, "getNotchSize ClassNotFoundException")
        } catch (e: NoSuchMethodException) {
            Log.e(TAG, "getNotchSize NoSuchMethodException")
        } catch (e: Exception) {
            Log.e(TAG, "getNotchSize Exception")
        }
        return width2Rect(activity, ret[0], ret[1], displayOritation)
    }

    /**
     * For PORTRAIT_0 on a 1080 px wide screen with width 324 and height 80, the rect is left 540 -
     * 162 = 378, right 702, top 0, bottom 80. Halving uses integer division, so an odd width such
     * as 101 gives a rect 100 wide. In the landscape cases, height becomes the horizontal extent
     * and width the vertical one.
     */
    private fun width2Rect(activity: Activity, width: Int, height: Int, displayOritation: DisplayOrientation?): Rect {
        val rect = Rect()
        // Every size method in this object passes a non-null orientation, so the display rotation
        // is read here only when a caller passes null.
        val oritation = displayOritation ?: getDisplayRotation(activity)
        when (oritation) {
            DisplayOrientation.PORTRAIT_0 -> {
                rect.left = ScreenTools.getScreenWidth(activity) / 2 - width / 2
                rect.right = ScreenTools.getScreenWidth(activity) / 2 + width / 2
                rect.top = 0
                rect.bottom = height
            }
            DisplayOrientation.PORTRAIT_180 -> {
                rect.left = ScreenTools.getScreenWidth(activity) / 2 - width / 2
                rect.right = ScreenTools.getScreenWidth(activity) / 2 + width / 2
                rect.top = ScreenTools.getScreenHeight(activity) - height
                rect.bottom = ScreenTools.getScreenHeight(activity)
            }
            DisplayOrientation.LANDSCAPE_90 -> {
                rect.left = 0
                rect.right = height
                rect.top = ScreenTools.getScreenHeight(activity) / 2 - width / 2
                rect.bottom = ScreenTools.getScreenHeight(activity) / 2 + width / 2
            }
            DisplayOrientation.LANDSCAPE_270 -> {
                rect.left = ScreenTools.getScreenWidth(activity) - height
                rect.right = ScreenTools.getScreenWidth(activity)
                rect.top = ScreenTools.getScreenHeight(activity) / 2 - width / 2
                rect.bottom = ScreenTools.getScreenHeight(activity) / 2 + width / 2
            }
        }
        return rect
    }

    fun getDisplayRotation(activity: Activity?): DisplayOrientation {
        if (activity == null) {
            return DisplayOrientation.PORTRAIT_0
        }
        val rotation = activity.windowManager.defaultDisplay.rotation
        when (rotation) {
            Surface.ROTATION_0 -> return DisplayOrientation.PORTRAIT_0
            Surface.ROTATION_90 -> return DisplayOrientation.LANDSCAPE_90
            Surface.ROTATION_180 -> return DisplayOrientation.PORTRAIT_180
            Surface.ROTATION_270 -> return DisplayOrientation.LANDSCAPE_270
        }
        // A rotation value outside the four Surface constants falls back to PORTRAIT_0, the same
        // result as a null activity.
        return DisplayOrientation.PORTRAIT_0
    }
}
