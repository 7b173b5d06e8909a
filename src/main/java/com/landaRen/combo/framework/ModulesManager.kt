package com.landaren.combo.framework

import com.landaren.combo.base.IComboDispatcher

/**
 * The built-in modules: each instance under the name ComboInternal loads it by, and each dispatcher
 * under the prefix of the engine calls it answers ("launch" answers "launch_*").
 */
object ModulesManager {
    private val modules = HashMap<String, Any>()
    private val dispatchers = HashMap<String, IComboDispatcher>()

    fun register(name: String, module: Any, dispatcher: IComboDispatcher? = null) {
        modules[name] = module
        dispatcher?.let { registerDispatcher(name, it) }
    }

    /** Takes the module and its dispatcher out, e.g. one the start's configuration leaves out. */
    fun unregister(name: String) {
        modules.remove(name)
        dispatchers.remove(name)
    }

    fun registerDispatcher(prefix: String, dispatcher: IComboDispatcher) {
        dispatchers[prefix] = dispatcher
    }

    fun loadModule(name: String): Any? = modules[name]

    fun dispatchers(): Map<String, IComboDispatcher> = dispatchers
}
