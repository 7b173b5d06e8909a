package com.torvinor.module.platform

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.torvinor.module.platform.data.GameData

/**
 * A channel template: the channel's own login, account and lifecycle code. PlatformModule loads
 * one by class name (with a static getInstance()); names it does not handle reach a template's
 * public `name(java.util.Map)` method by reflection.
 */
abstract class PlatformTemp {
    /** 104: logout is the channel's own, the SDK skips it. */
    open val logoutType: Int = 0

    open fun attachBaseContext(context: Context) {}
    open fun appOnCreate(app: Application) {}
    open fun init() {}
    open fun setGameResType(type: String) {}
    open fun setEnv(env: String) {}
    open fun onAppBackground() {}
    open fun onAppForward() {}
    open fun login() {}
    open fun logout() {}
    open fun exitGame() {}
    open fun getAccountName(): String? = null
    open fun hasForum() = false
    open fun hasCustomerService() = false
    open fun hasUserCenter() = false
    open fun openForum() {}
    open fun openCustomerService() {}
    open fun openUserCenter() {}
    open fun onEnterGame(gameData: GameData) {}
    open fun onCreateRole(gameData: GameData) {}
    open fun onLevelUp(gameData: GameData) {}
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
