/*
 * Reads device facts from Android system services and settings for the collect pieces. Most
 * getters catch exceptions, log them and return null, so callers must treat null as unavailable.
 * getOperatorType and getBatteryPct catch nothing and return null only when the service is absent,
 * and isTablet returns a Boolean. syncGetGyroscopeData is the one blocking call: it waits on a
 * lock condition that a sensor listener signals.
 */
package com.landaren.aerial.core.param.util

import android.content.Context
import android.content.res.Configuration
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.WindowManager
import com.landaren.aerial.core.utils.LogUtil
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

object DeviceUtil {
    fun getImei(context: Context): String? {
        // Android 9 (API 28) and lower return null before any permission check.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            LogUtil.e("getImei failed for version check: ${Build.VERSION.SDK_INT}")
            return null
        }

        // Both permissions are passed in one call, and a false result returns null without
        // touching TelephonyManager.
        if (!CommonUtil.allPermissionsGranted(
                context,
                listOf(
                    "android.permission.READ_PHONE_STATE",
                    "android.permission.READ_PRIVILEGED_PHONE_STATE"
                )
            )
        ) {
            LogUtil.e("getImei failed for permission check failed")
            return null
        }

        try {
            val telephonyManager =
                context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return null

            return telephonyManager.imei
        } catch (e: SecurityException) {
            LogUtil.e("getImei failed for SecurityException: ${e.message}")
        } catch (e: Exception) {
            LogUtil.e("getImei failed for exception: ${e.message}")
        }
        return null
    }

    fun getAndroidId(context: Context): String? {
        return try {
            Settings.System.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
        } catch (e: Exception) {
            LogUtil.e("getAndroidId failed for exception: ${e.message}")
            null
        }
    }

    fun getResolution(context: Context): String? {
        try {
            val dm = DisplayMetrics()
            val windowManager =
                context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager ?: return null
            val defaultDisplay = windowManager.defaultDisplay ?: return null
            // Real metrics give the full display size, written as width*height, e.g. "1080*2400".
            defaultDisplay.getRealMetrics(dm)
            return dm.widthPixels.toString() + "*" + dm.heightPixels
        } catch (e: Exception) {
            LogUtil.e("Error get resolution: ${e.message}")
        }
        return null
    }

    fun isTablet(context: Context): Boolean {
        // Infix and binds tighter than >=, so the size bits are masked first, and large and xlarge
        // layouts count as tablets.
        return context.resources.configuration.screenLayout and
                Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    /**
     * The nullable cast lets a missing service return null, and a SIM operator code outside the
     * listed ones also gives null.
     */
    fun getOperatorType(context: Context): String? {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?

        return when (telephonyManager?.simOperator ?: return null) {
            "46000", "46002", "46004", "46007" -> "中国移动"
            "46001", "46006", "46009" -> "中国联通"
            "46003", "46005", "46011" -> "中国电信"
            else -> null
        }
    }

    fun getScreenBrightness(context: Context): Int? {
        return try {
            // A missing setting throws, which is logged and returns null.
            Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        } catch (e: Exception) {
            LogUtil.e("getScreenBrightness failed for exception: ${e.message}")
            null
        }
    }

    fun getAudioVolume(context: Context): Int? {
        return try {
            val ams = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return null
            // This is the system stream's volume index, not a percentage.
            ams.getStreamVolume(AudioManager.STREAM_SYSTEM)
        } catch (e: Exception) {
            LogUtil.e("getAudioVolume failed for exception: ${e.message}")
            null
        }
    }

    fun getBatteryPct(context: Context): String? {
        val batteryManager =
            context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager ?: return null
        // The capacity percent is scaled to a fraction, e.g. 85 becomes "0.85".
        return (batteryManager.getIntProperty(
            BatteryManager.BATTERY_PROPERTY_CAPACITY
        ).toFloat() / 100.0).toString()
    }

    // Blocks the caller for up to 5 seconds waiting for a gyroscope reading.
    fun syncGetGyroscopeData(context: Context): String? {
        // res is written on the sensor callback thread under the lock and read after the wait
        // ends, and it stays null if no reading arrived.
        var res: String? = null
        try {
            val sensorManager =
                context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return null

            val gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) ?: return null

            val lock = ReentrantLock()
            val cond = lock.newCondition()

            val listener = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent?) {
                    if (event == null) {
                        return
                    }
                    lock.withLock {
                        // Each reading's values are joined with commas, e.g. three axis values
                        // give "0.01,-0.02,0.0", and signal wakes the waiting caller.
                        res = event.values.joinToString(",")
                        cond.signal()
                    }
                }

                override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
                }
            }

            val ret = sensorManager.registerListener(
                listener, gyroSensor,
                SensorManager.SENSOR_DELAY_NORMAL
            )
            try {
                // The wait happens only if registration succeeded, and await returns on the signal
                // or after the timeout, whichever comes first.
                if (ret) {
                    lock.withLock {
                        cond.await(5, TimeUnit.SECONDS)
                    }
                }
            } finally {
                // Unregistering in finally stops callbacks even when the wait is interrupted.
                sensorManager.unregisterListener(listener, gyroSensor)
            }
        } catch (e: Exception) {
            // Any exception is printed, and the method returns whatever res held.
            e.printStackTrace()
        }

        return res
    }
}
