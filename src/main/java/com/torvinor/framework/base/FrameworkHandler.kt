/*
 * Builds the framework's result strings, turns JSON into maps and combo names into short names,
 * and wires a module to the app. load runs the module's startup hooks in a fixed order and then
 * registers two observers that outlive the call. One observer handles app foreground and
 * background, the other handles Activity events, and each relays to the module.
 */
package com.torvinor.framework.base

import android.app.Application
import com.landaren.combo.framework.ActivityStatus
import com.landaren.combo.framework.LifecycleManager
import com.landaren.combo.framework.LifecycleObservable
import com.landaren.combo.info.SDKInfo
import org.json.JSONObject

/**
 * The framework's helpers: result JSON, params maps, method names, and the loader that starts a
 * module and relays the lifecycle to it.
 */
object FrameworkHandler {
    fun getInstance() = this

    /**
     * Example: (0, "ok") gives {"ret":0,"msg":"ok"}. The three-argument form parses that back and
     * adds func_name.
     */
    fun getResultJson(code: Int, msg: String): String = JSONObject().put("ret", code).put("msg", msg).toString()

    fun getResultJson(code: Int, msg: String, funcName: String): String =
        JSONObject(getResultJson(code, msg)).put("func_name", funcName).toString()

    /**
     * Values are kept as JSONObject holds them, so nested objects stay JSONObject and JSON null
     * stays JSONObject.NULL.
     */
    fun getMap(json: JSONObject): Map<String, Any> = json.keys().asSequence().associateWith { json.get(it) }

    /** "login_switch_role" -> "switch_role": the name without its module prefix. */
    fun getFuncName(full: String): String? = full.substringAfter('_', "").ifEmpty { null }

    /** Starts module: attach, create, init, the current env ("set_env"), then its lifecycle relays. */
    fun load(module: BaseModule, app: Application) {
        // set_env reaches the module only after init has run, and it carries the env value as
        // text.
        module.attachBaseContext(app, null)
        module.appOnCreate(app)
        module.init()
        module.moduleCall("framework", "set_env", SDKInfo.getEnvInfo().env.toString())
        LifecycleObservable.registerApplicationObserver(object : LifecycleObservable.ApplicationLifecycleCallback() {
            override fun onForeground() = module.onAppForward()
            override fun onBackground() = module.onAppBackground()
        })
        // Arguments that are not an ActivityStatus, and statuses not listed, are ignored.
        LifecycleManager.registerActivityObserver { _, arg ->
            when (arg as? ActivityStatus) {
                ActivityStatus.ON_START -> module.onStart()
                ActivityStatus.ON_RESUME -> module.onResume()
                ActivityStatus.ON_PAUSE -> module.onPause()
                ActivityStatus.ON_STOP -> module.onStop()
                ActivityStatus.ON_DESTROY -> module.onDestroy()
                ActivityStatus.ON_REQUEST_PERMISSION_RESULT -> arg.requestPermissionResultData?.let {
                    // A missing request code becomes 0, and a missing permission list is passed as
                    // null.
                    module.onRequestPermissionsResult(it.requestCode ?: 0, it.permission?.toTypedArray(), it.grantResult)
                }
                ActivityStatus.ON_ACTIVITY_RESULT -> arg.activityResultData?.let {
                    module.onActivityResult(it.requestCode, it.resultCode, it.data)
                }
                else -> {}
            }
        }
    }
}
