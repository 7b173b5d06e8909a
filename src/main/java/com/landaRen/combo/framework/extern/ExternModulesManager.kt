/*
 * Keeps extern modules and their dispatchers under one name each. init gives every registered
 * module an ExternContext bound to that name. The context reads the module's section of the
 * shipped configuration and builds InvokeCallbacks whose function names carry the module name.
 * Modules must be registered before init runs to be initialized.
 */
package com.landaren.combo.framework.extern

import android.app.Application
import com.landaren.combo.base.IInvokeCallback
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.extern.api.IComboExternContext
import com.landaren.combo.extern.api.IComboExternDispatcher
import com.landaren.combo.extern.api.IComboExternInterface
import com.landaren.combo.framework.InvokeCallback
import com.landaren.combo.info.SDKInfo
import org.json.JSONObject

/**
 * Modules outside the framework: each is registered with its dispatcher under the prefix of its
 * engine calls and gets its own context at init.
 */
object ExternModulesManager {
    /**
     * LinkedHashMap keeps registration order, so init and modules() visit modules in the order
     * they came.
     */
    private val modules = LinkedHashMap<String, IComboExternInterface>()
    private val dispatchers = HashMap<String, IComboExternDispatcher>()

    fun register(name: String, module: IComboExternInterface, dispatcher: IComboExternDispatcher) {
        // Registering a name again replaces both its module and its dispatcher.
        modules[name] = module
        dispatchers[name] = dispatcher
    }

    fun init(application: Application) {
        // A module registered after this call is never initialized by it.
        modules.forEach { (name, module) -> module.init(application, ExternContext(name)) }
    }

    fun modules(): Collection<IComboExternInterface> = modules.values

    fun dispatchers(): Map<String, IComboExternDispatcher> = dispatchers

    private class ExternContext(private val name: String) : IComboExternContext {
        override fun getComboChannelId(): Any? = SDKInfo.getChannelId()

        /** The module's own section of the shipped configuration, "extern": {"<name>": {...}}. */
        override fun getSelfConfig(): JSONObject? = ConfigCenter.shipped.optJSONObject("extern")?.optJSONObject(name)

        /**
         * For example, a module "m" calling "f" gives the answer the name "m_f".
         */
        override fun newCallBack(index: Int, functionName: String): IInvokeCallback = InvokeCallback(index, "${name}_$functionName")

        override fun isUnityEnv(): Boolean =
            try {
                // Unity is detected only by whether its player class loads; errors other than
                // ClassNotFoundException propagate.
                Class.forName("com.unity3d.player.UnityPlayer")
                true
            } catch (e: ClassNotFoundException) {
                false
            }
    }
}
