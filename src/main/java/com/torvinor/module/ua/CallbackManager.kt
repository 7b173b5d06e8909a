package com.torvinor.module.ua

import com.landaren.combo.interf.IUAModule

/**
 * The callbacks waiting for an agreement answer. Each registration starts a new generation and only the newest
 * generation is current: answers of an older page (a replaced request) reach nobody.
 */
object CallbackManager {
    private val callbacks = LinkedHashMap<IUAModule.IUACallback, Long>()
    private val activityFinishCallbacks = ArrayList<(Boolean) -> Unit>()
    private var generation = 0L

    /** Makes callback the current request's; false when it is registered already. */
    @Synchronized
    fun registerCallback(callback: IUAModule.IUACallback): Boolean {
        if (callbacks.containsKey(callback)) return false
        callbacks[callback] = ++generation
        return true
    }

    @Synchronized
    fun clearCallback(callback: IUAModule.IUACallback) {
        callbacks.remove(callback)
    }

    @Synchronized
    fun generationFor(callback: IUAModule.IUACallback): Long? = callbacks[callback]

    /** Whether generation is the current one and a callback of it still waits. */
    @Synchronized
    fun hasCurrentCallback(generation: Long): Boolean = generation == this.generation && callbacks.containsValue(generation)

    @Synchronized
    fun currentGeneration(): Long = generation

    /** Removes and returns the callbacks of generation when it is the current one; none otherwise. */
    @Synchronized
    fun takeCallbacksIfCurrent(generation: Long): List<IUAModule.IUACallback> {
        if (generation != this.generation) return emptyList()
        val taken = callbacks.filterValues { it == generation }.keys.toList()
        taken.forEach { callbacks.remove(it) }
        return taken
    }

    @Synchronized
    fun clearActivityFinishCallback() {
        activityFinishCallbacks.clear()
    }

    fun activityFinishCallbackInvoke(block: ((Boolean) -> Unit) -> Unit) {
        synchronized(this) { activityFinishCallbacks.toList() }.forEach(block)
    }
}
