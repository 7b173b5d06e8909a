/*
 * Drives the user agreement flow. Entry points set an environment and language, read the cached
 * agreement state from UARepository, and either open the agreement page through ProtocolManager or
 * OverseaProtocolManager or skip it. Alongside that, UAServerApi is asked whether the agreement
 * version changed, and the answer updates the cache for later calls. Results reach callers through
 * IUAModule.IUACallback objects held by CallbackManager; each open, accept, refuse or skip is tied
 * to a callback generation, and answers for a generation that is no longer current are dropped.
 * The shared state is the cached needShow value: accept writes -1, refuse writes 1, and any other
 * value or no cache means the page is shown. Each method and property accessor first asks
 * runtimeDirector whether its index is redirected, and if so hands its arguments to
 * invocationDispatch instead of running its own body.
 */
package com.torvinor.module.ua

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.platform.data.SDKData
import com.torvinor.module.ua.constants.UADomain
import com.torvinor.module.ua.data.UserAgreementCacheEntity
import com.torvinor.module.ua.data.UserAgreementEntity
import com.torvinor.module.ua.data.UserAgreementInfoEntity
import com.torvinor.module.ua.data.source.UARepository
import com.torvinor.module.ua.data.source.remote.UAServerApi
import com.torvinor.module.ua.korea.KoreaPermissionsManager
import com.torvinor.openapi.ComboApplication
import com.torvinor.support.base.utils.Utility
import com.landaRen.support.utils.GsonUtils
import com.landaRen.support.utils.MessageUtils
import com.landaren.combo.MHYCombo
import com.landaren.combo.common.ComboResponseCallback
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.interf.IUAModule
import com.landaren.combo.tracer.ComboTracker
import com.landaren.combo.utils.JSONHelper
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import org.json.JSONObject

/**
 * Instance methods read the companion's runtimeDirector; HandlerHolder declares its own separate
 * one.
 */
class UserAgreementHandler {

    companion object {
        /**
         * While this is null, every safe-call isRedirect check evaluates to false, so each body
         * runs normally; when it is set, an index that answers true sends the call to
         * invocationDispatch with that index and the arguments.
         */
        private var runtimeDirector: RuntimeDirector? = null

        // 海外环境下通过此回调上报协议接受/拒绝数据
        var dataReporter: ((Boolean, Any?) -> Unit)? = null
            get() {
                // The companion's accessors use indices 0 and 1 for instance and 2 and 3 for
                // dataReporter; the instance methods number their indices separately, starting
                // with uaRepository at 0.
                if (runtimeDirector?.isRedirect(2) == true) {
                    return runtimeDirector?.invocationDispatch(
                        2, this, *ArrayHelper.EMPTY
                    ) as ((Boolean, Any?) -> Unit)?
                }

                return field
            }
            set(value) {
                if (runtimeDirector?.isRedirect(3) == true) {
                    runtimeDirector?.invocationDispatch(
                        3, this, value
                    )
                    return
                }

                field = value
            }

        // 最近一次加载的协议信息
        @JvmField
        var lastUserAgreementProtocol = UserAgreementEntity()

        /**
         * Timeout bounds in seconds for showExternalUserAgreementV2. getExternalUaV2Delay clamps
         * the configured value into 0..MAX, falls back to DEFAULT when the value cannot be parsed,
         * and converts the result to milliseconds.
         */
        const val DEFAULT_EXTERNAL_UA_TIMEOUT_SECOND = 2
        const val MAX_EXTERNAL_UA_TIMEOUT_SECOND = 5

        /**
         * Initialized from HandlerHolder.holder, so the shared handler is built when the companion
         * is first initialized; the setter lets callers replace it, and later reads return
         * whatever was assigned last.
         */
        var instance: UserAgreementHandler = HandlerHolder.holder
            get() {
                if (runtimeDirector?.isRedirect(0) == true) {
                    return runtimeDirector?.invocationDispatch(
                        0, this, *ArrayHelper.EMPTY
                    ) as UserAgreementHandler
                }

                return field
            }
            set(value) {
                if (runtimeDirector?.isRedirect(1) == true) {
                    runtimeDirector?.invocationDispatch(
                        1, this, value
                    )
                    return
                }

                field = value
            }
    }

    /**
     * Looks the repository up through ServiceLocator on every read; nothing here stores it, so
     * each uaRepository use below goes through the locator again.
     */
    internal val uaRepository: UARepository
        get() {
            if (runtimeDirector?.isRedirect(0) == true) {
                return runtimeDirector?.invocationDispatch(
                    0, this, *ArrayHelper.EMPTY
                ) as UARepository
            }

            return ServiceLocator.provideUaRepository()
        }

    /**
     * 是否使用内部的用户协议功能，默认为false
     */
    @JvmField
    var internalUaEnable: Boolean = false

    /**
     * Takes the environment as a numeric string and pushes the same integer to UADomain,
     * ConfigCenter and UAContext, keyed by the SDK's current game biz. It then stores the app id
     * from the matching SDKInfo environment entry. A value rejected by Utility.numberValid only
     * logs and leaves all of these untouched.
     */
    fun setEnv(env: String?) {
        if (runtimeDirector?.isRedirect(1) == true) {
            runtimeDirector?.invocationDispatch(
                1, this, env
            )
        } else {
            if (!Utility.numberValid(env)) {
                ComboLog.d(
                    MessageUtils.makeMessage(
                        "Setting environment from ua module failed", "Env($env) is not string of a number"
                    )
                )

                return
            }

            val envType = env!!.toInt()

            UADomain.setEnv(
                envType, SDKInfo.gameBiz()
            )

            ConfigCenter.setEnv(
                envType, SDKInfo.gameBiz()
            )

            UAContext.setEnv(envType)

            // The app id here follows from env plus SDKInfo.gameBiz(); showUserAgreementWithParams
            // overwrites it afterwards with one derived from its own game_biz.
            val envInfo = SDKInfo.envInfoByEnvAndGameBiz(
                env.toInt(), SDKInfo.gameBiz()
            )

            UAContext.setAppId(envInfo.appId.toString())
        }
    }

    /**
     * A null or empty value is logged and ignored, so UAContext keeps whatever language it had
     * before.
     */
    fun setLanguage(language: String?) {
        if (runtimeDirector?.isRedirect(2) == true) {
            runtimeDirector?.invocationDispatch(
                2, this, language
            )
        } else {
            if (language.isNullOrEmpty()) {
                ComboLog.d(
                    MessageUtils.makeMessage(
                        "Setting language from ua module failed",
                        "Language is null or empty"
                    )
                )
            } else {
                UAContext.setLanguage(language)
            }
        }
    }

    /**
     * Entry point without a user: it always takes the external (no-uid) cache path.
     */
    fun showUserAgreement(callback: IUAModule.IUACallback) {
        if (runtimeDirector?.isRedirect(3) == true) {
            runtimeDirector?.invocationDispatch(
                3, this, callback
            )
        } else {
            showExternalUserAgreement(callback)
        }
    }

    /**
     * Parses params as a JSON object with required env and language and an optional game_biz,
     * applies them, and then runs the external flow. Any exception on the way is caught, logged
     * and turned into onSkip, and the callback is removed from CallbackManager. This covers a null
     * params, a missing key, an empty value or a non-numeric env.
     */
    fun showUserAgreementWithParams(params: String?, callback: IUAModule.IUACallback) {
        if (runtimeDirector?.isRedirect(4) == true) {
            runtimeDirector?.invocationDispatch(
                4, this, params, callback
            )
        } else {
            try {
                requireNotNull(params)

                val json = JSONObject(params)
                val env: String = json.getString("env")
                val language: String = json.getString("language")
                // optString yields an empty string when game_biz is absent, and that empty value
                // is what envInfoByEnvAndGameBiz receives below.
                val gameBiz: String = json.optString("game_biz")

                require(!env.isNullOrEmpty())
                require(!language.isNullOrEmpty())

                // setEnv only logs on a non-numeric env. For env "abc" the language is still set,
                // and the toInt below throws NumberFormatException, which the catch turns into
                // onSkip.
                setEnv(env)
                setLanguage(language)

                // Runs after setEnv, so this app id, derived from the game_biz in params, replaces
                // the one setEnv derived from SDKInfo.gameBiz().
                val envInfo = SDKInfo.envInfoByEnvAndGameBiz(env.toInt(), gameBiz)
                UAContext.setAppId(envInfo.appId.toString())

                showExternalUserAgreement(callback)
            } catch (e: Exception) {
                val message = MessageUtils.makeMessage(
                    "Not show user agreement with parameters", "An error occurred", e
                )
                ComboLog.d(message, e)
                callback.onSkip(message)
                CallbackManager.clearCallback(callback)
            }
        }
    }

    /**
     * Handles parameters the same way as showUserAgreementWithParams. The difference is that the
     * callback must be registered with CallbackManager before the timed V2 flow starts, because
     * that flow reads the callback's generation.
     */
    fun showUserAgreementWithParamsV2(params: String?, callback: IUAModule.IUACallback) {
        if (runtimeDirector?.isRedirect(5) == true) {
            runtimeDirector?.invocationDispatch(5, this, params, callback)
        } else {
            try {
                requireNotNull(params)

                val json = JSONObject(params)
                val env: String = json.getString("env")
                val language: String = json.getString("language")
                val gameBiz: String = json.optString("game_biz")

                require(!env.isNullOrEmpty())
                require(!language.isNullOrEmpty())

                setEnv(env)
                setLanguage(language)

                val envInfo = SDKInfo.envInfoByEnvAndGameBiz(env.toInt(), gameBiz)
                UAContext.setAppId(envInfo.appId.toString())

                // Clearing first drops any entry this callback already had before registerCallback
                // is asked. When registerCallback returns false, the caller gets onRefuse and
                // neither the page nor the server request is started.
                CallbackManager.clearCallback(callback)
                if (CallbackManager.registerCallback(callback)) {
                    showExternalUserAgreementV2(callback)
                } else
                    callback.onRefuse()
            } catch (e: Exception) {
                val message = MessageUtils.makeMessage(
                    "Not show user agreement with parameters", "An error occurred", e
                )
                ComboLog.d(message, e)
                callback.onSkip(message)
                CallbackManager.clearCallback(callback)
            }
        }
    }

    /**
     * Token-based entry point. It reads uid, token, country_code and guest from a JSON params
     * string, loads the per-user cache, marks the Korea permission trigger and hands off to
     * showUserAgreementWithCache. Empty params or a missing uid end in onSkip with the callback
     * cleared.
     */
    fun showWithToken(params: String?, callback: IUAModule.IUACallback) {
        if (runtimeDirector?.isRedirect(6) == true) {
            runtimeDirector?.invocationDispatch(
                6, this, params, callback
            )
        } else {
            if (TextUtils.isEmpty(params)) {
                CallbackManager.clearCallback(callback)
                callback.onSkip(
                    MessageUtils.makeMessage(
                        "Not show user agreement with token", "Empty params"
                    )
                )
                return
            }

            // If GsonUtils returns null, the empty map makes uid null, which leads to the uid
            // check below.
            val objectParams = GsonUtils.toMaps<Any?>(params) ?: emptyMap()

            val userId = objectParams["uid"] as String?
            val token = objectParams["token"] as String?

            if (userId.isNullOrEmpty()) {
                CallbackManager.clearCallback(callback)
                callback.onSkip(
                    MessageUtils.makeMessage(
                        "Not show user agreement with token", "User Id is null or empty"
                    )
                )

                return
            }

            val userAgreementCacheEntity = uaRepository.getInternalUserAgreementInfo(userId)

            // Only a user with a cache entry refreshes lastUserAgreementProtocol. appid falls back
            // to 0 when UAContext's app id is not a number, and major comes from the cache, not
            // from the server.
            if (userAgreementCacheEntity != null) {
                lastUserAgreementProtocol = UserAgreementEntity().apply {
                    appid = UAContext.getAppId().toLongOrNull() ?: 0
                    language = UAContext.getLanguage()
                    major = userAgreementCacheEntity.major
                }

                ComboLog.i("save lastUserAgreementProtocol: $lastUserAgreementProtocol")
            }

            // -1 is what saveUserAgreementCache writes on accept, so only a user who accepted and
            // has no newer version skips. A missing cache counts as 1 and shows; a needShow of 1
            // left by a refuse also gives true.
            val needShowUserAgreement = (userAgreementCacheEntity?.needShow ?: 1) != -1

            // guest is true only when the map holds Boolean true; a string "true" or an absent key
            // gives false. The trigger is marked before any decision, and the skip paths in
            // showUserAgreementWithCache and showUserAgreement clear or consume it again.
            KoreaPermissionsManager.markPendingTrigger(
                userId,
                objectParams["country_code"] as? String,
                objectParams["guest"] as? Boolean == true,
            )

            showUserAgreementWithCache(
                userId,
                token,
                objectParams,
                userAgreementCacheEntity,
                needShowUserAgreement,
                callback
            )
        }
    }

    /**
     * Chooses among three outcomes: the domestic internal page, a skip when internal UA is off, or
     * the oversea path with token and country checks. Whatever is chosen, compareProtocol then
     * runs against the same cache entry and stores any version change in this user's cache for the
     * next call, even when the page was skipped.
     */
    private fun showUserAgreementWithCache(
        userId: String,
        token: String?,
        uaParams: Map<String, Any?>,
        cacheEntity: UserAgreementCacheEntity?,
        needShowUserAgreement: Boolean,
        callback: IUAModule.IUACallback
    ) {
        if (runtimeDirector?.isRedirect(7) == true) {
            runtimeDirector?.invocationDispatch(
                7,
                this,
                userId,
                token,
                uaParams,
                cacheEntity,
                needShowUserAgreement,
                callback
            )
        } else {
            // Oversea comes from ConfigCenter's current config, not from params. The third branch
            // is reached only when internal UA is on and the config is oversea.
            if (internalUaEnable && !ConfigCenter.currentConfig().isOversea) {
                if (needShowUserAgreement) {
                    openPageUserAgreement(userId, token, cacheEntity, callback)
                } else {
                    KoreaPermissionsManager.clearPendingTrigger(userId)
                    CallbackManager.clearCallback(callback)
                    callback.onSkip("not show user agreement | not updated")
                }
            } else if (!internalUaEnable) {
                KoreaPermissionsManager.clearPendingTrigger(userId)
                CallbackManager.clearCallback(callback)
                callback.onSkip(
                    MessageUtils.makeMessage(
                        "Not show user agreement with token", "Internal user agreement is disabled"
                    )
                )
            } else {
                // The token is taken from uaParams again; it is the same map value showWithToken
                // already extracted.
                showUserAgreement(
                    userId,
                    uaParams["token"] as String?,
                    uaParams["country_code"] as String?,
                    uaParams["guest"] as Boolean? == true,
                    callback,
                    needShowUserAgreement,
                    cacheEntity
                )
            }

            // The cache is reread through the lambda when the answer arrives, so the update
            // applies to any needShow that onAccept or onRefuse wrote in the meantime.
            compareProtocol(cacheEntity, needShowUserAgreement, { uaRepository.getInternalUserAgreementInfo(userId) }) { userAgreementInfo ->
                if (runtimeDirector?.isRedirect(0) == true) {
                    runtimeDirector?.invocationDispatch(
                        0, this, userAgreementInfo
                    )
                } else {
                    uaRepository.saveInternalUserAgreementInfo(userId, userAgreementInfo)
                }
            }
        }
    }

    /**
     * No-uid flow. The external cache decides at once between opening the page and skipping;
     * compareProtocol refreshes the external cache afterwards, so a version change found now only
     * affects the next call.
     */
    private fun showExternalUserAgreement(callback: IUAModule.IUACallback) {
        if (runtimeDirector?.isRedirect(8) == true) {
            runtimeDirector?.invocationDispatch(
                8, this, callback
            )
        } else {
            val userAgreementCacheEntity = uaRepository.getExternalUserAgreementInfo()
            val needShowUserAgreement = (userAgreementCacheEntity?.needShow ?: 1) != -1

            if (needShowUserAgreement) {
                openPageUserAgreement(
                    null,
                    null,
                    userAgreementCacheEntity,
                    callback
                )
            } else {
                CallbackManager.clearCallback(callback)
                // The skip also drops the activity-finish callback, so onActivityFinish has
                // nothing to invoke for this attempt.
                CallbackManager.clearActivityFinishCallback()
                callback.onSkip(
                    MessageUtils.makeMessage(
                        "Not show user agreement", "No update"
                    )
                )
            }

            compareProtocol(userAgreementCacheEntity, needShowUserAgreement, { uaRepository.getExternalUserAgreementInfo() }) { userAgreementInfo ->
                if (runtimeDirector?.isRedirect(0) == true) {
                    runtimeDirector?.invocationDispatch(
                        0, this, userAgreementInfo
                    )
                } else {
                    uaRepository.saveExternalUserAgreementInfo(userAgreementInfo)
                }
            }
        }
    }

    /**
     * compareProtocolV2 reports stage 0 when it sends its request, 1 on success and 2 on failure.
     * The ext map is changed in place to add the current env and language before it goes to
     * ComboTracker, and missing account data is reported as empty strings.
     */
    private fun reportExternalUaV2Event(stage: Int, ext: HashMap<String, Any>) {
        if (runtimeDirector?.isRedirect(9) == true) {
            runtimeDirector?.invocationDispatch(
                9, this, stage, ext
            )
        } else {
            val event = ExternalUaV2Event(stage)
            ext["ua_env"] = UAContext.getEnv()
            ext["ua_language"] = UAContext.getLanguage()
            ComboTracker.logUserBehavior(
                event,
                SDKData.getInstance().gameData.roleId,
                MHYCombo.accountModule()?.accountType ?: "",
                MHYCombo.accountModule()?.accountId ?: "",
                ext
            )
        }
    }

    /**
     * Starts a timer of getExternalUaV2Delay milliseconds and a version request together. The
     * three outcomes (timer, modified answer, and stale or failed answer) all run on the main
     * looper, one at a time. The first to run sets externalUaBoxRemoteChecked and chooses between
     * the page and a skip; the later ones see the flag and do not decide again. The runnable is
     * never removed, so after an earlier server answer it still fires and does nothing. A modified
     * answer that arrives after the timer still updates the external cache for the next call.
     */
    private fun showExternalUserAgreementV2(callback: IUAModule.IUACallback) {
        if (runtimeDirector?.isRedirect(0x0A) == true) {
            runtimeDirector?.invocationDispatch(0x0A, this, callback)
        } else {
            // 1. 闭包Callback
            // 2. 避免外部被Reset
            val originCallbackGeneration = CallbackManager.generationFor(callback) ?: return

            // 查询Err时Cache是否有效
            val externalUserAgreementInfo = uaRepository.getExternalUserAgreementInfo()
            // Snapshot taken once before the request. The timer and stale paths decide from it,
            // while the modified path rereads the cache; a missing cache counts as needing to be
            // shown.
            val externalUaCacheNeedShow = (externalUserAgreementInfo?.needShow ?: 1) != -1

            // 标记Box/Remote是否返回
            var externalUaBoxRemoteChecked = false
            // 标记是否拉起框
            var externalUaShowed = false
            // Every decision is posted through this main-looper handler, so the two flags are only
            // read and written on the main thread. When CallbackManager has no generation for the
            // callback, the return above ends the call and the caller gets no answer at all.
            val handler = Handler(Looper.getMainLooper())
            val externalUaV2Delay: Long = getExternalUaV2Delay()

            // Timer path: it acts only if no server answer decided first, and then relies on the
            // cached needShow. Example: a cache with needShow -1 and a server that has not
            // answered leads to onSkip after the delay.
            val runnable = Runnable {
                if (runtimeDirector?.isRedirect(0x1a) == true) {
                    runtimeDirector?.invocationDispatch(
                        0x1a, null,
                        externalUaBoxRemoteChecked,
                        externalUaCacheNeedShow,
                        externalUaShowed,
                        this,
                        externalUserAgreementInfo,
                        callback,
                        originCallbackGeneration
                    )
                    return@Runnable
                }
                ComboLog.i("ExternalUA time out.")
                if (!externalUaBoxRemoteChecked) {
                    ComboLog.i("ExternalUA checked by time out. $externalUaCacheNeedShow")
                    externalUaBoxRemoteChecked = true
                    if (externalUaCacheNeedShow) {
                        externalUaShowed = true
                        openPageUserAgreement(
                            null,
                            null,
                            externalUserAgreementInfo,
                            callback,
                            originCallbackGeneration
                        )
                    } else {
                        showExternalUserAgreementV2ShouldSkip(
                            originCallbackGeneration,
                            callback,
                            "Not show user agreement | No cached update and server timeout"
                        )
                    }
                }
            }

            // The delay comes from config and ranges from 0 to 5000 ms.
            handler.postDelayed(runnable, externalUaV2Delay)
            compareProtocolV2(externalUserAgreementInfo, externalUaV2Delay, { response ->
                if (runtimeDirector?.isRedirect(0) == true) {
                    runtimeDirector?.invocationDispatch(
                        0, this, response
                    )
                } else {
                    handler.post {
                        if (runtimeDirector?.isRedirect(0x01) == true) {
                            runtimeDirector?.invocationDispatch(
                                0x01,
                                null,
                                response,
                                this,
                                externalUaBoxRemoteChecked,
                                externalUaCacheNeedShow,
                                externalUaShowed,
                                callback,
                                originCallbackGeneration
                            )
                            return@post
                        }
                        ComboLog.i("ExternalUA modified: ${response.userAgreement.major}.${response.userAgreement.minimum}.${response.userAgreement.language}")
                        var isNew = false
                        // The cache is reread here instead of reusing the snapshot, so a needShow
                        // written by onAccept or onRefuse after the flow started is kept; isNew
                        // records that no cache existed.
                        val info: UserAgreementCacheEntity =
                            uaRepository.getExternalUserAgreementInfo() ?: run {
                                isNew = true
                                UserAgreementCacheEntity()
                            }
                        // This answer decides first. With no cache, the page shows without the
                        // update flag; a cache that already needed showing keeps its isUpdate; an
                        // accepted cache shows only if the server major is higher. Example: cached
                        // major 3, needShow -1 and server major 4 give isUpdate true and needShow
                        // 1, so the page opens as an update; server major 3 gives needShow -1 and
                        // a skip.
                        if (!externalUaBoxRemoteChecked) {
                            info.isUpdate = if (isNew) false
                            else if (externalUaCacheNeedShow) info.isUpdate
                            else (response.userAgreement.major - info.major) > 0
                            info.needShow = if (isNew || externalUaCacheNeedShow || info.isUpdate) 1
                            else -1
                        } else {
                            // The timer already decided, so isUpdate is set to true. If no page
                            // was opened, needShow becomes 1 unless the server major is not higher
                            // and the cache did not already hold 1. Example: the timer skipped an
                            // accepted major-3 cache and the server then reports major 4, so
                            // needShow 1 is saved and the next launch shows the page. If the page
                            // is open, needShow is left as it is.
                            info.isUpdate = true
                            if (!externalUaShowed)
                                info.needShow =
                                    if ((response.userAgreement.major - info.major) <= 0 && info.needShow != 1) -1
                                    else 1
                        }
                        // The server version overwrites the cached major and minimum whichever
                        // branch ran above.
                        info.major = response.userAgreement.major
                        info.minimum = response.userAgreement.minimum
                        uaRepository.saveExternalUserAgreementInfo(info)
                        // This path decides only if the timer has not; otherwise the save above is
                        // its whole effect.
                        if (!externalUaBoxRemoteChecked) {
                            ComboLog.i("ExternalUA checked by modified. ${info.needShow}")
                            externalUaBoxRemoteChecked = true
                            if (info.needShow != -1) {
                                externalUaShowed = true
                                openPageUserAgreement(
                                    null,
                                    null,
                                    info,
                                    callback,
                                    originCallbackGeneration
                                )
                            } else showExternalUserAgreementV2ShouldSkip(
                                originCallbackGeneration,
                                callback,
                                "Not show user agreement | No update"
                            )
                        }
                    }
                }
            }, {
                if (runtimeDirector?.isRedirect(0) == true) {
                    runtimeDirector?.invocationDispatch(
                        0, this, *ArrayHelper.EMPTY
                    )
                } else {
                    // Stale path, used for an unmodified answer, a null answer and a request
                    // failure. If nothing has decided yet, it decides from the snapshot exactly
                    // like the timer, and it never touches the cache.
                    handler.post {
                        if (runtimeDirector?.isRedirect(0x01) == true) {
                            runtimeDirector?.invocationDispatch(
                                0x01,
                                null,
                                externalUaBoxRemoteChecked,
                                externalUaCacheNeedShow,
                                externalUaShowed,
                                this,
                                externalUserAgreementInfo,
                                callback,
                                originCallbackGeneration
                            )
                            return@post
                        }
                        ComboLog.i("ExternalUA stale.")
                        if (!externalUaBoxRemoteChecked) {
                            ComboLog.i("ExternalUA checked by stale. $externalUaCacheNeedShow")
                            externalUaBoxRemoteChecked = true
                            if (externalUaCacheNeedShow) {
                                externalUaShowed = true
                                openPageUserAgreement(
                                    null,
                                    null,
                                    externalUserAgreementInfo,
                                    callback,
                                    originCallbackGeneration
                                )
                            } else
                                showExternalUserAgreementV2ShouldSkip(
                                    originCallbackGeneration,
                                    callback,
                                    "Not show user agreement | No cached update and server timeout"
                                )
                        }
                    }
                }
            })
        }
    }

    /**
     * Reads launch_user_agreement_timeout from the prod config as seconds, truncates it, clamps it
     * to 0..5 and returns milliseconds. Example: 3.7 gives 3000, 9 gives 5000 and -1 gives 0; a
     * missing or non-numeric value lands in the catch and gives the default 2000.
     */
    private fun getExternalUaV2Delay(): Long {
        if (runtimeDirector?.isRedirect(0x0B) == true) {
            return runtimeDirector?.invocationDispatch(
                0x0B, this, *ArrayHelper.EMPTY
            ) as Long
        }

        val externalUaV2Delay: Int = try {
            val configValue: Double = ConfigCenter.prodConfig()
                .config["launch_user_agreement_timeout"].toString().toDouble()
            configValue.toInt()
                .coerceIn(0, MAX_EXTERNAL_UA_TIMEOUT_SECOND)
        } catch (e: Exception) {
            ComboLog.i(
                "Failed when parse box config LAUNCH_USER_AGREEMENT_TIMEOUT, use default value $DEFAULT_EXTERNAL_UA_TIMEOUT_SECOND",
                e
            )
            DEFAULT_EXTERNAL_UA_TIMEOUT_SECOND
        }

        return externalUaV2Delay * 1000L
    }

    // 仅当该回调仍是当前回调时才跳过
    private fun showExternalUserAgreementV2ShouldSkip(
        originCallbackGeneration: Long,
        callback: IUAModule.IUACallback,
        reason: String
    ) {
        if (runtimeDirector?.isRedirect(0x19) == true) {
            runtimeDirector?.invocationDispatch(
                0x19, null, originCallbackGeneration, callback, reason
            )
        } else {
            // The callback and the activity-finish callback are both cleared before onSkip is
            // delivered, matching the skip in showExternalUserAgreement.
            if (!CallbackManager.hasCurrentCallback(originCallbackGeneration)) return
            CallbackManager.clearCallback(callback)
            CallbackManager.clearActivityFinishCallback()
            callback.onSkip(reason)
        }
    }

    /**
     * Oversea decision for the token path. Guests bypass the token and country checks, while a
     * non-guest without a token or country code is skipped. When the page is not needed but a
     * Korea permission trigger is pending, the permission screen is shown first and the skip
     * reaches the callbacks only afterwards.
     */
    private fun showUserAgreement(
        userId: String?,
        token: String?,
        countryCode: String?,
        isGuest: Boolean,
        callback: IUAModule.IUACallback,
        needShowUserAgreement: Boolean,
        userAgreementCacheEntity: UserAgreementCacheEntity?
    ) {
        if (runtimeDirector?.isRedirect(12) == true) {
            runtimeDirector?.invocationDispatch(
                12,
                this,
                userId,
                token,
                countryCode,
                isGuest,
                callback,
                needShowUserAgreement,
                userAgreementCacheEntity
            )
        } else {
            if (token.isNullOrEmpty() && !isGuest) {
                KoreaPermissionsManager.clearPendingTrigger(userId)
                CallbackManager.clearCallback(callback)
                callback.onSkip(
                    MessageUtils.makeMessage(
                        "Not show user agreement with token", "User token is null or empty"
                    )
                )
            } else if (countryCode.isNullOrEmpty() && !isGuest) {
                KoreaPermissionsManager.clearPendingTrigger(userId)
                CallbackManager.clearCallback(callback)
                callback.onSkip(
                    MessageUtils.makeMessage(
                        "Not show user agreement with token", "Country code is null or empty"
                    )
                )
            } else if (needShowUserAgreement) {
                // Guests may arrive here without a country code, which is passed on as an empty
                // string.
                openPageUserAgreement(
                    userId,
                    token,
                    needShowUserAgreement,
                    userAgreementCacheEntity,
                    countryCode ?: "",
                    callback
                )
            } else if (KoreaPermissionsManager.consumePendingTrigger(userId)) {
                // The generation is captured now and checked again through takeCallbacksIfCurrent
                // when the permission screen completes, so the skip stays tied to the flow that
                // started it.
                val generation = CallbackManager.currentGeneration()
                KoreaPermissionsManager.show {
                    CallbackManager.takeCallbacksIfCurrent(generation).forEach {
                        it.onSkip(
                            MessageUtils.makeMessage(
                                "Not show user agreement with token", "No update"
                            )
                        )
                    }
                }
            } else {
                CallbackManager.clearCallback(callback)
                callback.onSkip(
                    MessageUtils.makeMessage(
                        "Not show user agreement with token", "No update"
                    )
                )
            }
        }
    }

    /**
     * Asks the server whether the cached major/minimum (0/0 without a cache) is outdated. Only a
     * non-null modified answer changes anything: the cache is reread through cached(), needShow is
     * recomputed from the major difference when the caller chose not to show, and the server
     * version is stored through modifiedCallback. Failures and unmodified answers leave the cache
     * as it is.
     */
    private fun compareProtocol(
        userAgreementCacheEntity: UserAgreementCacheEntity?,
        needShowUserAgreement: Boolean,
        cached: () -> UserAgreementCacheEntity?,
        modifiedCallback: (userAgreementInfo: UserAgreementCacheEntity) -> Unit
    ) {
        if (runtimeDirector?.isRedirect(13) == true) {
            runtimeDirector?.invocationDispatch(
                13, this, userAgreementCacheEntity, needShowUserAgreement, cached, modifiedCallback
            )
        } else {
            UAServerApi.compareProtocolVersion(
                userAgreementCacheEntity?.major ?: 0,
                userAgreementCacheEntity?.minimum ?: 0,
                object : ComboResponseCallback<UserAgreementInfoEntity?>() {
                    override fun onSuccess(response: UserAgreementInfoEntity?) {
                        if (runtimeDirector?.isRedirect(0) == true) {
                            runtimeDirector?.invocationDispatch(
                                0, this, response
                            )
                        } else {
                            if (response == null) return
                            // The cache is read again here, as the V2 path does, so an accept or
                            // refuse answered while the compare ran keeps its needShow.
                            val info: UserAgreementCacheEntity =
                                cached() ?: UserAgreementCacheEntity()
                            if (response.modified) {
                                // When the page is already shown, isUpdate and needShow are left
                                // for onAccept or onRefuse to set. Example: cache major 2 with
                                // needShow -1 and server major 3 give isUpdate true and needShow
                                // 1, so the next call shows an update; a change in minimum only
                                // keeps needShow -1.
                                if (!needShowUserAgreement) {
                                    val diff = response.userAgreement.major - info.major
                                    info.isUpdate = diff > 0
                                    info.needShow = if (info.isUpdate) 1 else -1
                                }
                                info.major = response.userAgreement.major
                                info.minimum = response.userAgreement.minimum
                                modifiedCallback(info)
                            }
                        }
                    }

                    override fun onFailure(errCode: Int, t: Throwable) {
                        if (runtimeDirector?.isRedirect(1) == true) {
                            runtimeDirector?.invocationDispatch(
                                1, this, errCode, t
                            )
                        }
                    }
                })
        }
    }

    /**
     * Sends the same request as compareProtocol but never touches the cache. It reports tracking
     * stages around the call and turns the outcome into modifiedCallback or staleCallback. Each
     * onSuccess or onFailure ends in exactly one of the two, and a null response counts as stale.
     */
    private fun compareProtocolV2(
        userAgreementCacheEntity: UserAgreementCacheEntity?,
        externalUaV2Delay: Long,
        modifiedCallback: (userAgreementInfo: UserAgreementInfoEntity) -> Unit,
        staleCallback: () -> Unit
    ) {
        if (runtimeDirector?.isRedirect(14) == true) {
            runtimeDirector?.invocationDispatch(
                14,
                this,
                userAgreementCacheEntity,
                externalUaV2Delay,
                modifiedCallback,
                staleCallback
            )
        } else {
            reportExternalUaV2Event(
                0, HashMap()
            )
            val requestTimeStamp = System.currentTimeMillis()
            UAServerApi.compareProtocolVersion(
                userAgreementCacheEntity?.major ?: 0,
                userAgreementCacheEntity?.minimum ?: 0,
                object : ComboResponseCallback<UserAgreementInfoEntity?>() {
                    override fun onSuccess(response: UserAgreementInfoEntity?) {
                        if (runtimeDirector?.isRedirect(0) == true) {
                            runtimeDirector?.invocationDispatch(
                                0, this, response
                            )
                        } else {
                            val responseTimeStamp = System.currentTimeMillis()
                            // time is the round trip in milliseconds, update is 1 when the server
                            // major exceeds the cached one (missing values count as 0), and box is
                            // the timeout in milliseconds. Example: cached major 3 and server
                            // major 4 give update 1.
                            reportExternalUaV2Event(
                                1, hashMapOf(
                                    "time" to (responseTimeStamp - requestTimeStamp),
                                    "update" to if ((response?.userAgreement?.major ?: 0) > (userAgreementCacheEntity?.major
                                            ?: 0)
                                    ) 1 else 0,
                                    "box" to externalUaV2Delay
                                )
                            )
                            if (response?.modified == true) modifiedCallback(response)
                            else staleCallback()
                        }
                    }

                    override fun onFailure(errCode: Int, t: Throwable) {
                        if (runtimeDirector?.isRedirect(1) == true) {
                            runtimeDirector?.invocationDispatch(
                                1, this, errCode, t
                            )
                        } else {
                            // When the throwable has no message, the reason falls back to the
                            // error code, for example "errCode: 500".
                            reportExternalUaV2Event(
                                2, hashMapOf(
                                    "reason" to (t.message ?: ("errCode: $errCode"))
                                )
                            )
                            staleCallback()
                        }
                    }
                })
        }
    }

    /**
     * Opens the oversea agreement page if the generation is still current; otherwise it returns
     * without calling onShown. The default generation is the callback's own, or -1 when
     * CallbackManager does not know the callback.
     */
    private fun openPageUserAgreement(
        userId: String?,
        token: String?,
        needShowUserAgreement: Boolean,
        userAgreementCacheEntity: UserAgreementCacheEntity?,
        countryCode: String,
        callback: IUAModule.IUACallback,
        generation: Long = CallbackManager.generationFor(callback) ?: -1L
    ) {
        if (runtimeDirector?.isRedirect(15) == true) {
            runtimeDirector?.invocationDispatch(
                15,
                this,
                userId,
                token,
                needShowUserAgreement,
                userAgreementCacheEntity,
                countryCode,
                callback,
                generation
            )
        } else {
            if (!CallbackManager.hasCurrentCallback(generation)) return
            // Parsed as (isUpdate ?: false) && needShowUserAgreement, because the elvis operator
            // binds tighter than &&; a missing cache therefore never shows the update variant.
            val showUpdate = userAgreementCacheEntity?.isUpdate ?: false && needShowUserAgreement
            OverseaProtocolManager.showAgreement(
                userId, token, showUpdate, countryCode, generation
            )
            callback.onShown()
        }
    }

    /**
     * Page for the domestic and no-uid flows. It uses the same generation gate as the oversea
     * overload, but the update flag comes from the cache alone. Calls with a cache entity as the
     * third argument resolve here, while the form with a Boolean third argument goes to the
     * oversea overload.
     */
    internal fun openPageUserAgreement(
        userId: String?,
        token: String?,
        userAgreementCacheEntity: UserAgreementCacheEntity?,
        callback: IUAModule.IUACallback,
        generation: Long = CallbackManager.generationFor(callback) ?: -1L
    ) {
        if (runtimeDirector?.isRedirect(0X10) == true) {
            runtimeDirector?.invocationDispatch(
                16, this, userId, token, userAgreementCacheEntity, callback, generation
            )
        } else {
            if (!CallbackManager.hasCurrentCallback(generation)) return
            val showUpdate = userAgreementCacheEntity?.isUpdate ?: false
            ProtocolManager.showAgreement(
                userId, token, showUpdate, generation
            )
            callback.onShown()
        }
    }

    /**
     * Closes the page only indirectly: it broadcasts a fixed action through the application
     * context, and whatever receiver is registered for that action handles it.
     */
    fun hide() {
        if (runtimeDirector?.isRedirect(17) == true) {
            runtimeDirector?.invocationDispatch(
                17, this, *ArrayHelper.EMPTY
            )
        } else {
            val intent = Intent()
            intent.action = "mihoyo_user_agreement_finish"
            ComboApplication.getContext().sendBroadcast(intent)
        }
    }

    /**
     * Takes effect on the next token-based call, since the flag is read when
     * showUserAgreementWithCache runs.
     */
    fun setEnable(enable: Boolean) {
        if (runtimeDirector?.isRedirect(18) == true) {
            runtimeDirector?.invocationDispatch(
                18, this, enable
            )
        } else {
            internalUaEnable = enable
        }
    }

    /**
     * Answers whichever generation CallbackManager holds at this moment.
     */
    fun onAccept(uid: String?) {
        if (runtimeDirector?.isRedirect(19) == true) {
            runtimeDirector?.invocationDispatch(
                19, this, uid
            )
        } else {
            onAccept(uid, CallbackManager.currentGeneration())
        }
    }

    /**
     * Ignored unless the generation is current. Otherwise needShow -1 is stored in the cache
     * matching uid (the external one for a null or empty uid), and the registered callbacks get
     * onAccept, after the Korea permission screen if a trigger is pending for this uid. On oversea
     * configs, a snapshot of lastUserAgreementProtocol also goes to dataReporter with true, but
     * only when at least one callback was taken.
     */
    fun onAccept(uid: String?, generation: Long) {
        if (runtimeDirector?.isRedirect(20) == true) {
            runtimeDirector?.invocationDispatch(
                20, this, uid, generation
            )
        } else {
            if (!CallbackManager.hasCurrentCallback(generation)) return
            saveUserAgreementCache(uid, -1)
            if (KoreaPermissionsManager.consumePendingTrigger(uid)) {
                // Serialized before the permission screen opens, so the reported data is the
                // protocol as it stood when the user accepted.
                val dataId = if (ConfigCenter.currentConfig().isOversea) {
                    JSONHelper.obj2JSONObject(lastUserAgreementProtocol)
                } else null
                KoreaPermissionsManager.show {
                    val clients = CallbackManager.takeCallbacksIfCurrent(generation)
                    if (clients.isNotEmpty()) {
                        clients.forEach { it.onAccept() }
                        dataId?.let {
                            dataReporter?.invoke(true, it)
                        }
                    }
                }
            } else {
                val clients = CallbackManager.takeCallbacksIfCurrent(generation)
                if (clients.isNotEmpty()) {
                    val dataId = if (ConfigCenter.currentConfig().isOversea) {
                        JSONHelper.obj2JSONObject(lastUserAgreementProtocol)
                    } else null
                    clients.forEach { it.onAccept() }
                    dataId?.let {
                        dataReporter?.invoke(true, it)
                    }
                }
            }
        }
    }

    fun onRefuse(uid: String?) {
        if (runtimeDirector?.isRedirect(21) == true) {
            runtimeDirector?.invocationDispatch(
                21, this, uid
            )
        } else {
            onRefuse(uid, CallbackManager.currentGeneration())
        }
    }

    /**
     * Unlike onAccept, this takes the callbacks first and saves nothing if none are current, so a
     * refuse for an old generation leaves the cache untouched. Otherwise the Korea trigger is
     * cleared, oversea configs report false through dataReporter, needShow 1 is saved so the page
     * shows again next time, and each callback gets onRefuse.
     */
    fun onRefuse(uid: String?, generation: Long) {
        if (runtimeDirector?.isRedirect(22) == true) {
            runtimeDirector?.invocationDispatch(
                22, this, uid, generation
            )
        } else {
            val clients = CallbackManager.takeCallbacksIfCurrent(generation)
            if (clients.isEmpty()) return
            KoreaPermissionsManager.clearPendingTrigger(uid)
            if (ConfigCenter.currentConfig().isOversea) {
                val dataId = JSONHelper.obj2JSONObject(lastUserAgreementProtocol)
                dataReporter?.invoke(false, dataId)
            }
            saveUserAgreementCache(uid, 1)
            clients.forEach { it.onRefuse() }
        }
    }

    /**
     * Invokes the stored activity-finish callback with the result and then drops it, so each
     * stored callback is invoked at most once through this method.
     */
    fun onActivityFinish(isAccepted: Boolean) {
        if (runtimeDirector?.isRedirect(23) == true) {
            runtimeDirector?.invocationDispatch(
                23, this, isAccepted
            )
        } else {
            CallbackManager.activityFinishCallbackInvoke { it(isAccepted) }
            CallbackManager.clearActivityFinishCallback()
        }
    }

    /**
     * Writes only needShow: -1 after accept and 1 after refuse. A null or empty uid selects the
     * external cache and any other uid its own entry. When no entry exists, a new
     * UserAgreementCacheEntity is created, and its major and minimum keep that class's defaults
     * until a version compare fills them.
     */
    private fun saveUserAgreementCache(userId: String?, uaStatus: Int) {
        if (runtimeDirector?.isRedirect(24) == true) {
            runtimeDirector?.invocationDispatch(
                24, this, userId, uaStatus
            )
        } else {
            val userAgreementCacheEntity = if (userId.isNullOrEmpty()) {
                uaRepository.getExternalUserAgreementInfo()
            } else {
                uaRepository.getInternalUserAgreementInfo(userId)
            } ?: UserAgreementCacheEntity()

            userAgreementCacheEntity.needShow = uaStatus
            if (userId.isNullOrEmpty()) {
                uaRepository.saveExternalUserAgreementInfo(userAgreementCacheEntity)
            } else {
                uaRepository.saveInternalUserAgreementInfo(userId, userAgreementCacheEntity)
            }
        }
    }

    /**
     * Holds the single handler. Kotlin initializes this object on first access, which happens when
     * the companion's instance field is initialized.
     */
    private object HandlerHolder {
        private var runtimeDirector: RuntimeDirector? = null
        val holder: UserAgreementHandler = UserAgreementHandler()
            get() {
                if (runtimeDirector?.isRedirect(0) == true) {
                    return runtimeDirector?.invocationDispatch(
                        0, this, *ArrayHelper.EMPTY
                    ) as UserAgreementHandler
                }

                return field
            }
    }
}
