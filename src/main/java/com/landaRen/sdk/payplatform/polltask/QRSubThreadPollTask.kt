/*
 * Runs countdown-based polling on one shared background HandlerThread and hands each tick and the
 * finish to subclasses as suspend calls on the main thread. start creates the thread when needed
 * and builds the CountDownTimer inside that thread's looper, so the timer callbacks fire there. It
 * then registers the task in the shared pollTasks list, from which cancel or stopAllInstance
 * remove it. The per-task cancel flag only ever goes from false to true, so a cancelled instance
 * cannot be started again.
 */
package com.landaren.sdk.payplatform.polltask

import android.os.CountDownTimer
import android.os.Handler
import android.os.HandlerThread
import com.landaren.sdk.payplatform.utils.LasionLog
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 建立在子线程的轮询任务
 *
 * 创建时需要手动 start,在任务完成/不需要继续时,需要手动 cancel
 */
internal abstract class QRSubThreadPollTask(
        val millisInFuture: Long,
        val countDownInterval: Long,
) {
    companion object {
        /**
         * 子线程当前维护的轮询任务实例
         */
        private val pollTasks = CopyOnWriteArrayList<QRSubThreadPollTask>()

        /**
         * 子线程轮询线程
         */
        private var handlerThread: HandlerThread? = null

        /**
         * 确保子线程可以执行
         */
        @Synchronized
        private fun ensureThreadInit() {
            // A thread that has quit is replaced, so tasks started after stopAllInstance get a
            // fresh looper.
            if (handlerThread == null || !handlerThread!!.isAlive) {
                handlerThread = HandlerThread("SubThreadCountDownTimerThread")
                handlerThread?.start()
            }
        }

        @JvmStatic
        @Synchronized
        fun stopAllInstance() {
            val thread = handlerThread ?: run {
                return
            }

            if (!thread.isAlive) {
                return
            }
            // Clearing the field before posting makes the next start create a new thread instead
            // of posting to the one being shut down.
            handlerThread = null

            // 所有的取消/停止尽量放到子线程执行
            Handler(thread.looper).post {
                for (instance in pollTasks) {
                    // compareAndSet skips tasks that were already cancelled through their own
                    // cancel call.
                    if (instance.cancel.compareAndSet(false, true)) {
                        instance.countDownTimer?.cancel()
                    }
                }
                pollTasks.clear()
                thread.quitSafely()
            }
        }
    }

    /**
     * 任务是否已经取消
     */
    private val cancel = AtomicBoolean(false)

    /**
     * 主线程协程 scope
     *
     * 在任何线程都可以直接使用,最终执行子线程回调会切换到主线程执行
     */
    internal val mainScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     *  获取任务是否已经被取消
     */
    fun isCancel(): Boolean {
        return this.cancel.get()
    }

    /**
     * Assigned on the handler thread inside start and read under the task's lock in cancel.
     */
    private var countDownTimer: CountDownTimer? = null

    abstract suspend fun onTick(millisUntilFinished: Long)

    abstract suspend fun onFinish()

    /**
     * 开始轮询任务
     */
    fun start() {
        // The cancel flag is the only state checked here, so a task cancelled earlier logs an
        // error and returns without posting anything.
        if (isCancel()) {
            LasionLog.e("repeat start poll task!!!")
            return
        }

        ensureThreadInit()

        handlerThread?.looper?.let {
            Handler(it).post {
                // The task may be cancelled between posting and running, so the flag is checked
                // again before a timer is built.
                if (isCancel()) return@post
                // 计时回调在子线程触发,再切换到主线程协程执行
                countDownTimer = object : CountDownTimer(millisInFuture, countDownInterval) {
                    override fun onTick(millisUntilFinished: Long) {
                        // Each tick launches its own coroutine in mainScope, so a suspending
                        // onTick does not hold up the timer and consecutive ticks can overlap.
                        mainScope.launch {
                            this@QRSubThreadPollTask.onTick(millisUntilFinished)
                        }
                    }

                    override fun onFinish() {
                        mainScope.launch {
                            this@QRSubThreadPollTask.onFinish()
                        }
                    }
                }
                // Locking on the task pairs this block with cancel. Either cancel runs first and
                // this returns, or the timer is started and registered before cancel can stop it
                // and remove it from pollTasks.
                synchronized(this@QRSubThreadPollTask) {
                    if (isCancel()) return@post
                    pollTasks.add(this@QRSubThreadPollTask)
                    countDownTimer?.start()
                }
            }
        }
    }

    /**
     * 取消任务
     */
    fun cancel() {
        // The compare-and-set makes repeated cancel calls harmless; only the first one stops the
        // timer and unregisters the task.
        synchronized(this) {
            if (this@QRSubThreadPollTask.cancel.compareAndSet(false, true)) {
                countDownTimer?.cancel()
                pollTasks.remove(this)
            }
        }
    }
}
