/*
 * Routes calls named by a string to module dispatchers and sends results back through the transfer
 * bridge as JSON messages. invoke passes each call through a chain of invoke interceptors whose
 * built-in last element looks the module up in ModulesManager and falls back to
 * ExternModulesManager. invokeReturn does the same lookup synchronously, with no interceptors, and
 * returns the result string. Results go through a chain of callback interceptors whose built-in
 * last element wraps them and posts them on the bridge. Before either path runs, the launch module
 * may answer with a mocked response, except for the call named "launch_enable_all_auto_test".
 */
package com.landaren.combo.framework

import com.landaRen.support.utils.GsonUtils
import com.landaRen.support.utils.LogUtils
import com.landaren.combo.base.ICallbackInterceptor
import com.landaren.combo.base.IComboDispatcher
import com.landaren.combo.base.IInvokeInterceptor
import com.landaren.combo.base.Invocation
import com.landaren.combo.base.InvokePath
import com.landaren.combo.base.InvokeResult
import com.landaren.combo.bridge.TransferBridgeFactory
import com.landaren.combo.extern.api.IComboExternDispatcher
import com.landaren.combo.framework.extern.ExternModulesManager
import com.landaren.combo.interf.IAdReportInternal
import com.landaren.combo.interf.IAttributionModuleInternal
import com.landaren.combo.interf.IChannelModule
import com.landaren.combo.interf.IComboOAIDModuleInternal
import com.landaren.combo.interf.IDiscordModuleInternal
import com.landaren.combo.interf.IDnsModuleInternal
import com.landaren.combo.interf.IGoogleGameServiceInternal
import com.landaren.combo.interf.IHeadsetBluetoothModuleInternal
import com.landaren.combo.interf.IHoYoLinkModuleInternal
import com.landaren.combo.interf.IHotfixModuleInternal
import com.landaren.combo.interf.IInfoModuleInternal
import com.landaren.combo.interf.IInitDispatchModule
import com.landaren.combo.interf.IInstallationModuleInternal
import com.landaren.combo.interf.ILaunchModuleInternal
import com.landaren.combo.interf.INoticeInternal
import com.landaren.combo.interf.IPassportPlatformModule
import com.landaren.combo.interf.IPassportPlatformOSModule
import com.landaren.combo.interf.IPayPlatformModuleInternal
import com.landaren.combo.interf.IPerformanceReportModuleInternal
import com.landaren.combo.interf.IPushModuleInternal
import com.landaren.combo.interf.IShareModule
import com.landaren.combo.interf.IUAModuleInternal
import com.landaren.combo.interf.IVoxModuleInternal
import com.landaren.combo.interf.IWaterMarkModuleInternal
import com.landaren.combo.interf.IWebViewModuleInternal
import com.landaren.combo.interf.IWidgetModuleInternal
import org.json.JSONObject

/**
 * Both interceptor lists are process-wide mutable state. The init blocks run in declaration order,
 * so each list holds only its built-in interceptor before any register call can insert ahead of
 * it.
 */
internal object ComboInternal {

    /**
     * invoke wraps this list and start position 0 in an Invocation and calls element 0. The
     * dispatching interceptor must stay at the end.
     */
    private val invokeInterceptors = arrayListOf<IInvokeInterceptor>()

    init {
        // Built-in last interceptor: hands the call to the module's dispatcher
        invokeInterceptors.add(object : IInvokeInterceptor {
            override fun intercept(invocation: Invocation) {
                val path = invocation.invokePath
                val dispatcher = ModulesManager.dispatchers()[path.moduleName]
                // Any ModulesManager entry under the name counts as found and blocks the extern
                // lookup, but it is invoked only if it is an IComboDispatcher. Any other type
                // drops the call without a log.
                if (dispatcher != null && dispatcher is IComboDispatcher) {
                    dispatcher.invoke(path.methodName, path.params, path.index)
                }
                val externdispatcher=ExternModulesManager.dispatchers()[path.moduleName]
                // The extern dispatcher runs only when ModulesManager has no entry, so built-in
                // modules win on a name clash.
                if (externdispatcher != null && externdispatcher is IComboExternDispatcher && dispatcher==null) {
                    externdispatcher.invoke(path.methodName, path.params, path.index)
                }
                // The error is logged only when neither registry knows the module name.
                if (dispatcher == null && externdispatcher==null) {
                    LogUtils.e("combo_invoke cannot found module:" + path.moduleName)
                }
            }
        })
    }

    /**
     * Exposed as internal, unlike invokeInterceptors, so results can be fed into the chain from
     * other code in the module. The bridge sender must stay last.
     */
    internal val callbackInterceptors = arrayListOf<ICallbackInterceptor>()

    init {
        // Built-in last interceptor: sends the result back to the engine
        callbackInterceptors.add(object : ICallbackInterceptor {
            override fun intercept(invokeResult: InvokeResult) {
                val jo = JSONObject()
                jo.putOpt("index", invokeResult.invokeIndex)
                // Int.MIN_VALUE marks a raw result: data is sent unwrapped, and null becomes "".
                // For example, index 7 with data "x" gives {"index":7,"data":"x"}.
                if (invokeResult.returnCode == Int.MIN_VALUE) {
                    jo.putOpt("data", invokeResult.data ?: "")
                } else {
                    val wrapData = hashMapOf<String, Any>()
                    wrapData["ret"] = invokeResult.returnCode
                    wrapData["msg"] = invokeResult.returnMessage
                    // A null payload becomes a plain Any() so the wrapper always carries a "data"
                    // key.
                    wrapData["data"] = invokeResult.data ?: Any()
                    // "err_msg" is added only when it is non-empty, so readers must treat it as
                    // optional.
                    if (invokeResult.errMsg.isNotEmpty()) {
                        wrapData["err_msg"] = invokeResult.errMsg
                    }
                    // The wrapper is serialized to a string first, so "data" holds JSON encoded as
                    // a string inside the outer object.
                    jo.putOpt("data", GsonUtils.toString(wrapData))
                }
                TransferBridgeFactory.loadITransferBridge().sendMessage(
                    "MiHoYoSDK",
                    "OnGetInvokeResponse",
                    jo.toString()
                )
            }
        })
    }

    /**
     * Responses are never returned here; they reach the engine only as bridge messages, tagged
     * with index so the caller can match them. A null name is logged and dropped with no response
     * at all.
     */
    fun invoke(invokeFuncName: String?, params: String?, index: Int) {
        if (invokeFuncName == null) {
            LogUtils.e("combo_invoke invoke name == null")
            return
        }
        // During auto tests the launch module may answer calls with mocked responses
        if (invokeFuncName != "launch_enable_all_auto_test"){
            // A mocked call posts the mock string, or "" when the mock is null, and returns before
            // any interceptor or dispatcher runs. The auto-test switch is excluded so that it
            // always reaches the real launch module.
            launchInternal()?.let { launch ->
                if (launch.needMockFunction(invokeFuncName)){
                    launchInternal()?.mockFunctionDueAutoTest(invokeFuncName, index, false)?.let {
                        TransferBridgeFactory.loadITransferBridge().sendMessage(
                            "MiHoYoSDK",
                            "OnGetInvokeResponse",
                            it
                        )
                    } ?: TransferBridgeFactory.loadITransferBridge().sendMessage(
                        "MiHoYoSDK",
                        "OnGetInvokeResponse",
                        ""
                    )
                    return
                }
            }
        }
        // Null params become "" here. invokeReturn instead passes null params through unchanged.
        val path = InvokePath.fromPath(invokeFuncName, params ?: "", index)
        LogUtils.d("combo_invoke invoke: $invokeFuncName[$params] $index")
        // Only the first interceptor is called directly; whether later ones run depends on how
        // each interceptor uses the Invocation.
        invokeInterceptors[0].intercept(Invocation(path, invokeInterceptors, 0))
    }

    fun invokeReturn(invokeFuncName: String?, params: String?): String {
        if (invokeFuncName == null) {
            LogUtils.e("combo_invoke invoke name == null")
            // The template puts the literal text null into the message, and ret is sent as the
            // string "-10", not a number.
            return "{\"ret\":\"-10\",\"msg\":\"no such method: $invokeFuncName found in combo.\"}"
        }
        if (invokeFuncName != "launch_enable_all_auto_test"){
            launchInternal()?.let { launch ->
                if (launch.needMockFunction(invokeFuncName)){
                    // Synchronous mocks use index 0 and true as the third argument; a null mock
                    // becomes "".
                    return launchInternal()?.mockFunctionDueAutoTest(invokeFuncName, 0, true)?: ""
                }
            }
        }

        // No interceptors run on this path, so registered invoke interceptors never see
        // synchronous calls.
        val path = InvokePath.fromPath(invokeFuncName, params)
        val dispatcher = ModulesManager.dispatchers()[path.moduleName]
        // The lookup order matches the built-in invoke interceptor, but there is no
        // IComboDispatcher type check here.
        if (dispatcher == null) {
           val dispatcherThird=ExternModulesManager.dispatchers()[path.moduleName]
            if (dispatcherThird!=null)
            {
                return  dispatcherThird.invokeReturn(path.methodName, path.params)
            }else{
                LogUtils.e("combo_invoke cannot found module:" + path.moduleName)
                // The not-found reply keeps the same shape as the null-name reply, with ret "-10",
                // but names the missing module.
                return "{\"ret\":\"-10\",\"msg\":\"no such method: $invokeFuncName found in combo.cannot found module ${path.moduleName}\"}"
            }
        }
        return dispatcher.invokeReturn(path.methodName, path.params)
    }

    /**
     * A non-null cast: if loadModule returns null or another type, this throws instead of
     * returning null.
     */
    fun accountChannelInternal(): IChannelModule =
        ModulesManager.loadModule("login") as IChannelModule

    /**
     * The nullable cast lets null through, but a module of the wrong type still throws
     * ClassCastException.
     */
    fun launchInternal(): ILaunchModuleInternal? =
        ModulesManager.loadModule("launch") as ILaunchModuleInternal?

    fun uaInternal(): IUAModuleInternal? =
        ModulesManager.loadModule("user_agreement") as IUAModuleInternal?

    fun oaidInternal(): IComboOAIDModuleInternal? =
        ModulesManager.loadModule("oaid") as IComboOAIDModuleInternal?

    fun pushInternal(): IPushModuleInternal? =
        ModulesManager.loadModule("push") as IPushModuleInternal?

    fun noticeInternal(): INoticeInternal? =
        ModulesManager.loadModule("notice") as INoticeInternal?

    fun webViewInternal(): IWebViewModuleInternal? =
        ModulesManager.loadModule("web") as IWebViewModuleInternal?

    fun shareInternal(): IShareModule? =
        ModulesManager.loadModule("share") as IShareModule?

    fun info(): IInfoModuleInternal =
        ModulesManager.loadModule("info") as IInfoModuleInternal
    
    /**
     * Loaded under the name "all" and cast non-null, so a missing module throws.
     */
    fun initDispatchModule(): IInitDispatchModule =
        ModulesManager.loadModule("all") as IInitDispatchModule

    /**
     * The safe cast returns null both for a missing module and for a wrong type.
     */
    fun performanceModule(): IPerformanceReportModuleInternal? =
        ModulesManager.loadModule("performanceReport") as? IPerformanceReportModuleInternal

    fun payPlatformInternal(): IPayPlatformModuleInternal? =
        ModulesManager.loadModule("pay") as IPayPlatformModuleInternal?

    fun passportPlatformInternal(): IPassportPlatformModule? =
        try {
            ModulesManager.loadModule("passport") as IPassportPlatformModule?
        } catch (e: Throwable) {
            null
        }

    fun passportPlatformOSInternal(): IPassportPlatformOSModule? =
        try {
            ModulesManager.loadModule("passport-os") as IPassportPlatformOSModule?
        } catch (e: Throwable) {
            null
        }

    fun widgetModuleInternal(): IWidgetModuleInternal? =
        try {
            ModulesManager.loadModule("widget") as IWidgetModuleInternal?
        } catch (e: Throwable) {
            null
        }

    fun waterMarkModuleInternal(): IWaterMarkModuleInternal? =
        ModulesManager.loadModule("watermark") as IWaterMarkModuleInternal?

    fun headsetBlueToothModuleInternal(): IHeadsetBluetoothModuleInternal? =
        ModulesManager.loadModule("headset") as IHeadsetBluetoothModuleInternal?

    fun attributionInternal(): IAttributionModuleInternal? =
        ModulesManager.loadModule("attribution") as IAttributionModuleInternal?

    fun hotfixInternal(): IHotfixModuleInternal? =
        ModulesManager.loadModule("hotfix") as IHotfixModuleInternal?

    fun adReportInternal(): IAdReportInternal? =
        ModulesManager.loadModule("ad") as? IAdReportInternal

    fun dnsInternal(): IDnsModuleInternal? =
        ModulesManager.loadModule("net") as? IDnsModuleInternal

    fun hoyolinkInternal(): IHoYoLinkModuleInternal? =
        ModulesManager.loadModule("hoyolink") as? IHoYoLinkModuleInternal

    fun installationInternal(): IInstallationModuleInternal? =
        ModulesManager.loadModule("installation") as? IInstallationModuleInternal

    fun voxInternal(): IVoxModuleInternal? =
        ModulesManager.loadModule("vox") as? IVoxModuleInternal

    fun googleGameServiceModule(): IGoogleGameServiceInternal? =
        ModulesManager.loadModule("pgs") as? IGoogleGameServiceInternal

    fun discordInternal(): IDiscordModuleInternal? =
        ModulesManager.loadModule("discord") as? IDiscordModuleInternal

    // Registered interceptors go before the built-in one, which always stays last
    fun registerInvokeInterceptor(interceptor: IInvokeInterceptor) {
        // Inserting at size - 1 keeps the dispatcher last while later registrations run after
        // earlier ones. For example, registering A then B gives [A, B, built-in].
        invokeInterceptors.add(invokeInterceptors.size - 1,interceptor)
    }

    /**
     * The lambda overload wraps the function in an IInvokeInterceptor and takes the same slot
     * before the built-in interceptor.
     */
    fun registerInvokeInterceptor(interceptor: (Invocation) -> Unit) {
        invokeInterceptors.add(invokeInterceptors.size - 1, object : IInvokeInterceptor {
            override fun intercept(invocation: Invocation) {
                interceptor(invocation)
            }
        })
    }

    /**
     * The same rule applies to callbacks: new interceptors go before the bridge sender, in
     * registration order.
     */
    fun registerCallbackInterceptor(interceptor: ICallbackInterceptor) {
        callbackInterceptors.add(callbackInterceptors.size - 1,interceptor)
    }

    /**
     * The lambda is wrapped in an ICallbackInterceptor and inserted just before the built-in
     * sender.
     */
    fun registerCallbackInterceptor(interceptor: (InvokeResult) -> Unit) {
        callbackInterceptors.add(callbackInterceptors.size - 1, object : ICallbackInterceptor {
            override fun intercept(invokeResult: InvokeResult) {
                interceptor(invokeResult)
            }
        })
    }
}
