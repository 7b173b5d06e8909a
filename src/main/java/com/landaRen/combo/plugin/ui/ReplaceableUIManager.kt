package com.landaren.combo.plugin.ui

import com.landaren.combo.support.ToastUtils

/**
 * The SDK's replaceable UI: each UI registers under its interface id and is shown, read and
 * closed through it; toasts go to the SDK's toast.
 */
object ReplaceableUIManager {
    private val events = HashMap<String, ComboUIEvent>()

    @Synchronized
    fun registerDefaultInterfaceImpl(event: ComboUIEvent) {
        events[event.interfaceId] = event
    }

    /** The UI registered under id; throws when none is. */
    @Synchronized
    fun getInterfaceEvent(id: String): ComboUIEvent =
        events[id] ?: throw IllegalStateException("no UI registered for $id")

    fun closeUserInterface(id: String) {
        synchronized(this) { events[id] }?.closeUI()
    }

    /** type is the toast's tone ("negative" for errors); the SDK's toast shows every tone alike. */
    fun showToast(msg: String?, type: String = "normal") {
        ToastUtils.show(msg)
    }
}
