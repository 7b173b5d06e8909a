package com.landaren.platform.oaidkit

import android.content.Context
import com.landaren.platform.oaidkit.interf.IOAIDInitListener
import vendor.oaid.OaidSdk
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Wraps the device makers' OAID service: initOAID hands it the app's certificate and asks for the
 * OAID, telling the listener each step. A failure is kept as "error_<reason>", so a reader can tell
 * it from an id (see oaidInvalidCheck).
 */
object OAIDInitializer {
    @Volatile
    private var oaid: String = ""

    @JvmStatic
    fun getOAID(): String = oaid

    /** An OAID the host got by itself. */
    @JvmStatic
    fun setOAID(oaid: String) {
        this.oaid = oaid
    }

    /** 0 for a usable OAID; -1 none, -2 an error, -3 the all-zero id of a user who opted out. */
    @JvmStatic
    fun oaidInvalidCheck(oaid: String): Int = when {
        oaid.isEmpty() -> -1
        oaid.startsWith("error_") -> -2
        oaid.all { it == '0' || it == '-' } -> -3
        else -> 0
    }

    /**
     * Asks for the OAID with the certificate; an answer later than expireTime ms counts as a
     * timeout. multiProcess and directlyCall are the service's own switches and change nothing here.
     */
    @JvmStatic
    fun initOAID(context: Context, listener: IOAIDInitListener, cert: String?, multiProcess: Boolean?,
                 directlyCall: Boolean?, expireTime: Long) {
        try {
            listener.onEvent(OAIDInitEvent.ON_INIT, "", "multiProcess=$multiProcess, directlyCall=$directlyCall")
            listener.onEvent(OAIDInitEvent.ON_GET_VERSION, "", OaidSdk.VERSION)
            if (cert.isNullOrEmpty()) {
                oaid = "error_no_cert"
                listener.onEvent(OAIDInitEvent.INIT_RESULT, "fail", "no certificate")
                return
            }
            listener.onEvent(OAIDInitEvent.INIT_RESULT, "success", "")
            listener.onEvent(OAIDInitEvent.ON_GET_OAID, "", "")
            val done = AtomicBoolean(false)
            val previous = oaid
            OaidSdk.requestOaid(context.applicationContext ?: context, cert) { id, error ->
                if (!done.compareAndSet(false, true)) return@requestOaid
                if (id != null) {
                    oaid = id
                    listener.onEvent(OAIDInitEvent.OAID_RESULT, "success", "")
                    if (oaidInvalidCheck(previous) == 0 && previous != id) {
                        listener.onEvent(OAIDInitEvent.OAID_CHANGE, "", "$previous -> $id")
                    }
                } else {
                    oaid = "error_${error ?: "unknown"}"
                    listener.onEvent(OAIDInitEvent.OAID_RESULT, "fail", error ?: "")
                }
            }
            Thread {
                Thread.sleep(expireTime)
                if (done.compareAndSet(false, true)) {
                    oaid = "error_timeout"
                    listener.onEvent(OAIDInitEvent.OAID_RESULT, "fail", "timeout after $expireTime ms")
                }
            }.apply { isDaemon = true }.start()
        } catch (e: Throwable) {
            listener.onEvent(OAIDInitEvent.ON_UNCAUGHT_EXCEPTION, "fail", e.toString())
        }
    }
}
