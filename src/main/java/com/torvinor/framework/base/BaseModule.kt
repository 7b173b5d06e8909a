/*
 * Defines the hooks a module may override. Each is empty or returns null by default, so a module
 * only implements what it handles. FrameworkHandler.load calls attachBaseContext with null params,
 * then appOnCreate, init and a set_env moduleCall, and afterwards relays app foreground,
 * background and selected Activity events.
 */
package com.torvinor.framework.base

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle

/**
 * A module of the torvinor framework: the engine's calls by full name, calls from other modules,
 * and the application and Activity lifecycle, which FrameworkHandler.load relays to it.
 */
abstract class BaseModule {
    open fun attachBaseContext(context: Context, params: String?) {}
    open fun setDevParams(params: String) {}
    open fun onAppBackground() {}
    open fun onAppForward() {}
    open fun appOnCreate(app: Application) {}
    open fun init() {}
    /**
     * By default this returns null for every name, as moduleCallReturn does.
     */
    open fun invokeReturn(funcName: String, params: String?): String? = null
    open fun invoke(funcName: String, params: String?) {}
    open fun moduleCall(fromModuleName: String, funcName: String, params: String?) {}
    open fun moduleCallReturn(funcName: String, params: String?): String? = null
    open fun onStart() {}
    open fun onResume() {}
    open fun onRestart() {}
    open fun onPause() {}
    open fun onStop() {}
    open fun onDestroy() {}
    open fun onNewIntent(intent: Intent?) {}
    open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {}
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}
    open fun onSaveInstanceState(outState: Bundle?) {}
    open fun onConfigurationChanged(newConfig: Configuration?) {}
    open fun onBackPressed() {}
}
