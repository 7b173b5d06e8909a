/*
 * A started-only service that shows an ongoing notification, keeps the device awake and shows
 * progress, driven by a STATE extra in each start intent. onCreate sets up the channel, the launch
 * intent and the base notification, and onStartCommand then dispatches on START, UPDATE, FINISH or
 * STOP. foregroundNotification always holds the latest notification built, and each command calls
 * startForeground with it first. The wake lock lives at file level, so it outlives any single
 * service instance.
 */
package com.landaren.live

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

@SuppressLint("SoonBlockedPrivateApi", "WakelockTimeout")
class LiveService : Service() {

    companion object {
        private const val NOTICE_ID = 101
        private const val FINISH_ID = 102
        private const val CHANNEL = "live_service"
        private const val TAG = "ComboLive"
        /**
         * 1000 * 60 * 5 = 300000 ms, the timeout passed to acquire, so the lock lapses on its own
         * after five minutes.
         */
        private const val WAKE_TIME: Long = 1000 * 60 * 5

        const val START = 0x1
        const val UPDATE = 0x2
        const val FINISH = 0x3
        const val STOP = 0x4

        const val STATE = "state"
    }

    private var foregroundNotification: Notification? = null
    private var pendingIntent: PendingIntent? = null

    /**
     * Looked up again each time it is read. Nothing is cached.
     */
    private val notifyManager: NotificationManagerCompat
        get() = NotificationManagerCompat.from(this)

    /**
     * Every call returns a fresh builder on the silent channel. The title falls back to the
     * application name when LiveConfig.title is null or empty. If initPendingIntent found no
     * launcher activity, the notification gets no tap action.
     */
    private fun buildNotice(): NotificationCompat.Builder {
        val name = Util.getApplicationName(this)

        return NotificationCompat.Builder(
            this, CHANNEL
        )
            .setSmallIcon(applicationInfo.icon)
            .setOngoing(true)
            .setAutoCancel(false)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setChannelId(CHANNEL)
            .setContentIntent(pendingIntent)
            .setContentTitle(
                if (LiveConfig.title.isNullOrEmpty()) name else LiveConfig.title // 默认
            )
            .setContentText(
                LiveConfig.content
            )
    }

    /**
     * 获取 app 入口
     */
    private fun initPendingIntent() {
        // With no launcher activity, pendingIntent stays null.
        val clz = Util.getLauncherActivity(this) ?: return

        val startBackIntent = Intent(this, clz).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        // Request code 0 with FLAG_UPDATE_CURRENT, so each call updates the same PendingIntent
        // rather than adding another.
        pendingIntent = PendingIntent.getActivity(
            this, 0, startBackIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun initChannel() {
        // Channels exist only from Android O onward. Older versions use the builder's priority
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val notificationChannel = NotificationChannel(
            CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            // A null sound keeps progress updates from making noise.
            setSound(null, null)
        }

        val nm = getSystemService(NotificationManager::class.java)

        nm?.createNotificationChannel(notificationChannel)
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "on create")
        initChannel()
        initPendingIntent()
        initNotification()
    }

    private fun initNotification() {
        if (foregroundNotification == null) {
            foregroundNotification = buildNotice().build()
        }
    }

    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Rebuilds the base notification in case a STOP command cleared it earlier.
        initNotification()
        // A null intent ends the call with no action.
        if (intent == null) return START_NOT_STICKY
        // A missing STATE extra is treated as STOP.
        val state = intent.getIntExtra(STATE, STOP)

        when (state) {
            START -> {
                val notification = foregroundNotification

                if (notification != null) {
                    startForeground(NOTICE_ID, notification)
                    notifyManager.notify(NOTICE_ID, notification)
                }

                // The lock instance is created once and reused. releaseWakeLock clears it only
                // when it is still held, so a lock that timed out is kept and acquired again here.
                if (wakeLock == null) {
                    val pm = getSystemService(Context.POWER_SERVICE) as PowerManager

                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this::class.java.simpleName)
                }

                // While the lock is held, a repeated START leaves the running timeout unchanged.
                if (wakeLock?.isHeld == true) {
                    return START_NOT_STICKY
                }

                wakeLock?.acquire(WAKE_TIME)
            }

            UPDATE -> {
                val notification = foregroundNotification

                if (notification != null) {
                    startForeground(NOTICE_ID, notification)
                }

                // A missing extra means 0.0, which shows an empty bar.
                update(intent.getDoubleExtra(NOTIFICATION_PROGRESS, 0.0));
            }

            FINISH -> {
                val notification = foregroundNotification

                if (notification != null) {
                    startForeground(NOTICE_ID, notification)
                }

                // The completion notification below goes out under FINISH_ID as a separate,
                // dismissible notification.
                stopSelf()

                val done = buildNotice()
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setContentText(LiveConfig.finishContent)
                    .build()

                foregroundNotification = done

                notifyManager.notify(FINISH_ID, done)

                releaseWakeLock()
            }

            STOP -> {
                val notification = foregroundNotification

                if (notification != null) {
                    startForeground(NOTICE_ID, notification)
                }

                foregroundNotification = null
                stopForeground(STOP_FOREGROUND_REMOVE)
                foregroundNotification = null
                stopSelf()

                releaseWakeLock()
            }
        }

        return START_NOT_STICKY
    }

    /**
     * Takes progress as a fraction of 1 and shows it out of 100, truncating. For example, 0.425
     * gives 42. The new notification becomes foregroundNotification and replaces the one at
     * NOTICE_ID.
     */
    private fun update(persent: Double) {
        val notification = buildNotice().setProgress(100, (persent * 100).toInt(), false).build()

        foregroundNotification = notification

        notifyManager.notify(NOTICE_ID, notification)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}

/**
 * Kept at file level and shared by every LiveService instance in the process.
 */
private var wakeLock: PowerManager.WakeLock? = null

/**
 * Does nothing unless the lock is currently held.
 */
private fun releaseWakeLock() {
    if (wakeLock?.isHeld == true) {
        wakeLock?.release()
        wakeLock = null
    }
}
