/*
 * Holds one shared local HTTP server and runs its start and stop on a dedicated background thread.
 * Callers build the WiMoTransferServer with init, then call start and stop; a start before init
 * finds no server and does nothing. Each property accessor and method first asks m__m whether its
 * index is redirected. If it is, the accessor or method returns or hands off through
 * invocationDispatch instead of running its own body. The single instance comes from
 * LocalHttpHolder and is exposed through the companion.
 */
package com.torvinor.support.localhttp

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.torvinor.framework.utils.ComboLog
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector

class LocalHttpManager private constructor() {

    /**
     * Marked volatile because init writes it on the calling thread while the posted start and stop
     * blocks read it on the worker thread.
     */
    @Volatile
    var server: WiMoTransferServer? = null
        get() {
            m__m?.let { manager ->
                if (manager.isRedirect(0)) {
                    return manager.invocationDispatch(0, this, *ArrayHelper.EMPTY) as WiMoTransferServer?
                }
            }; return field
        }
        set(value) {
            m__m?.let { manager ->
                if (manager.isRedirect(1)) {
                    manager.invocationDispatch(1, this, value); return
                }
            }; field = value
        }

    var isInit = false
        get() {
            m__m?.let { manager ->
                if (manager.isRedirect(2)) {
                    return manager.invocationDispatch(2, this, *ArrayHelper.EMPTY) as Boolean
                }
            }; return field
        }
        set(value) {
            m__m?.let { manager ->
                if (manager.isRedirect(3)) {
                    manager.invocationDispatch(3, this, value); return
                }
            }; field = value
        }

    /**
     * The thread is started as the instance is built and is not quit anywhere here, so the same
     * handler serves every later start and stop.
     */
    var workHandler: Handler? = Handler(HandlerThread("local_http_thread").apply {
        start()
    }.looper)
        get() {
            m__m?.let { manager ->
                if (manager.isRedirect(4)) {
                    return manager.invocationDispatch(4, this, *ArrayHelper.EMPTY) as Handler?
                }
            }; return field
        }
        set(value) {
            m__m?.let { manager ->
                if (manager.isRedirect(5)) {
                    manager.invocationDispatch(5, this, value); return
                }
            }; field = value
        }

    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null

        @JvmField
        var companionRuntimeDirector: RuntimeDirector? = null

        /**
         * This reads the holder's instance when the companion is initialised.
         * companionRuntimeDirector checks its own index 0, separate from the index 0 on m__m.
         */
        val instance: LocalHttpManager = LocalHttpHolder.instance
            get() {
                companionRuntimeDirector?.let { manager ->
                    if (manager.isRedirect(0)) {
                        return manager.invocationDispatch(0, this, *ArrayHelper.EMPTY) as LocalHttpManager
                    }
                }; return field
            }
    }

    fun init(context: Context) {
        m__m?.let { manager ->
            if (manager.isRedirect(6)) {
                manager.invocationDispatch(6, this, context); return
            }
        }; if (isInit) return
        // A repeated init returns early above. If the server constructor throws, the error is
        // logged and isInit stays false, so a later init can try again.
        try {
            server = WiMoTransferServer(context)
            isInit = true
        } catch (e: Exception) {
            ComboLog.e("local http key store failed", e)
        }
    }

    fun start() {
        m__m?.let { manager ->
            if (manager.isRedirect(7)) {
                manager.invocationDispatch(7, this, *ArrayHelper.EMPTY); return
            }
        }
        // The block runs on the worker thread, so start returns before the server is running.
        // Indexes 9 and 10 inside the posted blocks are dispatched with a null receiver and this
        // as the argument.
        workHandler?.post {
            m__m?.let { manager ->
                if (manager.isRedirect(9)) {
                    manager.invocationDispatch(9, null, this); return@post
                }
            }
            try {
                // A server that is already alive is left alone, so repeated start calls do not
                // start it twice. If server is null, the start call below does nothing.
                if (server?.isAlive == true) {
                    ComboLog.w("server is alive")
                    return@post
                }
                server?.start()
            } catch (e: Exception) {
                ComboLog.d("start server failed", e)
            }
        }
    }

    fun stop() {
        m__m?.let { manager ->
            if (manager.isRedirect(8)) {
                manager.invocationDispatch(8, this, *ArrayHelper.EMPTY); return
            }
        }
        // Posted to the same single thread as start, so a stop issued after a start runs after
        // that start's block.
        workHandler?.post {
            m__m?.let { manager ->
                if (manager.isRedirect(10)) {
                    manager.invocationDispatch(10, null, this); return@post
                }
            }
            try {
                // The listening socket and open connections are closed; the server object stays in place.
                server?.stop()
            } catch (e: Exception) {
                ComboLog.d("stop server failed", e)
            }
        }
    }

    object LocalHttpHolder {
        @JvmField
        var m__m: RuntimeDirector? = null

        /**
         * Built when LocalHttpHolder is first initialised, and this one object is what the
         * companion hands out.
         */
        val instance: LocalHttpManager = LocalHttpManager()
            get() {
                m__m?.let { manager ->
                    if (manager.isRedirect(0)) {
                        return manager.invocationDispatch(0, this, *ArrayHelper.EMPTY) as LocalHttpManager
                    }
                }
                return field
            }
    }
}
