/*
 * Registers the SDK's modules with the framework when the app starts, and tracks which activity is
 * in front. onCreate hands the app to init. init keeps the application for getContext, installs
 * ActivityTracker, registers each module under its name, initialises the modules that need the
 * app, fetches the production config and finally marks BaseInfo as initialised. ActivityTracker
 * keeps a weak reference to the latest created or resumed activity, copies it into SDKConfig, and
 * forwards every lifecycle step to LifecycleManager.
 */
package com.torvinor.openapi

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.landaren.combo.apm.block.BlockPluginImpl
import com.landaren.combo.apm.crash.CrashPluginImpl
import com.landaren.combo.apm.gamelog.GameLogPluginImpl
import com.landaren.combo.apm.logback.LogbackPluginImpl
import com.landaren.combo.apm.oom.OOMPluginImpl
import com.landaren.combo.account.subchannel.DouYinCloudSubChannel
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.framework.ActivityStatus
import com.landaren.combo.framework.LifecycleManager
import com.landaren.combo.framework.LifecycleObservable
import com.landaren.combo.framework.ModulesManager
import com.landaren.combo.framework.extern.ExternModulesManager
import com.landaren.platform.account.sdk.Porte
import com.landaren.platform.account.sdk.PorteEnv
import com.landaren.combo.module.apm.ApmComboDispatcher
import com.landaren.combo.module.apm.AstrolabeModule
import com.landaren.combo.module.apm.AstrolabePluginManager
import com.landaRen.sdk.WebComboDispatcher
import com.landaRen.sdk.WebViewModule
import com.landaren.sdk.hoyolink.LinkBackComboDispatcher
import com.landaren.sdk.hoyolink.LinkBackModule
import com.landaren.combo.attribution.AttributionComboDispatcher
import com.landaren.combo.attribution.AttributionModule
import com.landaren.combo.font.ComboFontManager
import com.landaren.combo.info.SDKInfo
import com.landaren.oaidkit.OAIDComboDispatcher
import com.landaren.oaidkit.OAIDModule
import com.torvinor.framework.base.SDKConfig
import com.torvinor.module.share.sora.ShareComboDispatcher
import com.torvinor.module.share.sora.ShareModule
import com.torvinor.module.download.DownloadComboDispatcher
import com.torvinor.module.download.DownloadHandler
import com.torvinor.module.headset.bluetooth.HeadsetBluetoothModule
import com.torvinor.module.headset.bluetooth.HeadsetComboDispatcher
import com.torvinor.module.pay.PayComboDispatcher
import com.torvinor.module.pay.PayPlatformModule
import com.torvinor.framework.base.FrameworkHandler
import com.torvinor.module.platform.PlatformComboDispatcher
import com.torvinor.module.platform.PlatformModule
import com.torvinor.module.push.PushComboDispatcher
import com.torvinor.module.push.PushModule
import com.torvinor.module.ua.UAModule
import com.torvinor.support.base.BaseInfo
import com.torvinor.module.passport.platform.PassportComboDispatcher
import com.torvinor.module.passport.platform.PassportPlatformModule
import com.torvinor.framework.module.launch.LaunchComboDispatcher
import com.torvinor.framework.module.launch.LaunchModule
import java.lang.ref.WeakReference

/**
 * The SDK's Application: it registers the modules, then follows the game's activities for the
 * framework's lifecycle observers.
 */
open class ComboApplication : Application() {

    /**
     * A subclass that overrides onCreate must call super, or init and every module registration
     * are skipped.
     */
    override fun onCreate() {
        super.onCreate()
        init(this)
    }

    companion object {
        /**
         * This is lateinit, so calling getContext before init has run throws instead of returning
         * null.
         */
        private lateinit var application: Application
        /**
         * A weak reference, so this static field does not keep a finished activity alive;
         * getCurrentActivity can return null after collection or destruction.
         */
        private var currentActivity: WeakReference<Activity>? = null

        @JvmStatic
        fun getContext(): Context = application

        @JvmStatic
        fun getCurrentActivity(): Activity? = currentActivity?.get()

        /**
         * JvmStatic, so an Application that does not extend this class can call init itself from
         * its own onCreate.
         */
        @JvmStatic
        fun init(app: Application) {
            application = app
            // The tracker is installed before any module registers, so every activity opened later
            // is followed.
            app.registerActivityLifecycleCallbacks(ActivityTracker)
            if (SDKInfo.isCloudSubChannel()) DouYinCloudSubChannel.onApplicationCreate(app)
            // each module registers here, under the name the framework loads it by
            ExternModulesManager.register("apm", AstrolabeModule, ApmComboDispatcher)
            // These crash, game log, block, OOM and logback listeners attach to the apm module
            // that was registered just before.
            AstrolabePluginManager.registerCrashPluginListener(CrashPluginImpl)
            AstrolabePluginManager.registerGameLogPluginListener(GameLogPluginImpl)
            AstrolabePluginManager.registerBlockPluginListener(BlockPluginImpl)
            AstrolabePluginManager.registerOOMPluginListener(OOMPluginImpl)
            AstrolabePluginManager.registerLogbackPluginListener(LogbackPluginImpl)
            ModulesManager.register("share", ShareModule(app), ShareComboDispatcher)
            ModulesManager.register("launch", LaunchModule, LaunchComboDispatcher)
            ModulesManager.register("login", PlatformModule, PlatformComboDispatcher)
            // Runs right after the login module is registered and gets that same PlatformModule
            // together with the app.
            FrameworkHandler.load(PlatformModule, app)
            ModulesManager.register("headset", HeadsetBluetoothModule, HeadsetComboDispatcher)
            ModulesManager.register("push", PushModule, PushComboDispatcher)
            ModulesManager.register("download", DownloadHandler.instance, DownloadComboDispatcher)
            // the cashier only when the configuration names it; without it login_pay opens the MDK pay screen
            if (SDKInfo.hasCashier()) ModulesManager.register("pay", PayPlatformModule, PayComboDispatcher) else ModulesManager.unregister("pay")
            // DownloadComboDispatcher is also notified when the app starts or stops activities,
            // through the same LifecycleObservable that ActivityTracker feeds.
            LifecycleObservable.registerApplicationObserver(DownloadComboDispatcher)
            // A config env of 1 selects PorteEnv.SANDBOX; any other value, for example 0 or 2,
            // selects PorteEnv.PRODUCT.
            Porte.init(app, if (ConfigCenter.currentConfig().env == 1) PorteEnv.SANDBOX else PorteEnv.PRODUCT)
            ModulesManager.register("passport", PassportPlatformModule(), PassportComboDispatcher)
            ModulesManager.register("web", WebViewModule, WebComboDispatcher)
            WebViewModule.init(app)
            ModulesManager.register("hoyolink", LinkBackModule, LinkBackComboDispatcher)
            // The agreement module registers without a dispatcher. Its dispatcher is registered
            // separately under "ua", the prefix of the "ua_<method>" names that
            // UAModule.Dispatcher answers with.
            ModulesManager.register("user_agreement", UAModule)
            ModulesManager.registerDispatcher("ua", UAModule.Dispatcher)
            // This runs after both registrations. It points UADomain at the current config's env
            // and game and installs the accept/refuse reporter.
            UAModule.init()
            ModulesManager.register("oaid", OAIDModule, OAIDComboDispatcher)
            OAIDModule.init(app)
            ModulesManager.register("attribution", AttributionModule, AttributionComboDispatcher)
            AttributionModule.init(app)
            ComboFontManager.init(app)
            // The font downloaded is the one for the app id in SDKInfo's env info.
            ComboFontManager.downloadFont(app, SDKInfo.getEnvInfo().appId)
            // Runs after every registration, including apm, which was registered through
            // ExternModulesManager at the top.
            ExternModulesManager.init(app)
            ConfigCenter.fetchProdConfig()
            // Set last, so a reader of isInit sees true only after every step above has finished.
            // The field is volatile, so other threads see it too.
            BaseInfo.getInstance().isInit = true
        }
    }

    /**
     * Activities created or resumed become current. Start and stop events also go to
     * LifecycleObservable. Destroy clears the current activity only if it is the one destroyed.
     */
    private object ActivityTracker : ActivityLifecycleCallbacks {
        private fun front(activity: Activity) {
            // SDKConfig is given the same activity, so both stay in step.
            currentActivity = WeakReference(activity)
            SDKConfig.instance.activity = activity
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            front(activity)
            LifecycleManager.onActivityStatus(ActivityStatus.ON_CREATE)
        }

        override fun onActivityStarted(activity: Activity) {
            LifecycleObservable.onActivityStarted()
            LifecycleManager.onActivityStatus(ActivityStatus.ON_START)
        }

        override fun onActivityResumed(activity: Activity) {
            front(activity)
            LifecycleManager.onActivityStatus(ActivityStatus.ON_RESUME)
        }

        override fun onActivityPaused(activity: Activity) {
            LifecycleManager.onActivityStatus(ActivityStatus.ON_PAUSE)
        }

        override fun onActivityStopped(activity: Activity) {
            LifecycleObservable.onActivityStopped()
            LifecycleManager.onActivityStatus(ActivityStatus.ON_STOP)
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {
            // Example: A resumes, then B is created and becomes current; when A is later
            // destroyed, B stays current.
            if (getCurrentActivity() == activity) currentActivity = null
            LifecycleManager.onActivityStatus(ActivityStatus.ON_DESTROY)
        }
    }
}
