/*
 * Turns a JSON share request into a call on the share core's ShareManager. The call is a text,
 * image or web-page share, a community post built as a MysShareBean, or a BiliShareAction, chosen
 * by the request's platform number. init must succeed once first: it copies the log switch and
 * compatibility config and registers every platform class that loads by reflection. share then
 * rechecks those settings, wraps the caller's callback and hands the request to doShare. doShare
 * maps the number to the core's string id, builds a PlatformShareCallback and dispatches. The
 * bundled asset share_config.json decides several id mappings, the bean settings and the numbers
 * reported by usableShareChannels.
 */
package com.torvinor.module.share.sora

import android.content.Context
import android.os.Environment
import android.text.TextUtils

import com.torvinor.framework.base.SDKConfig
import com.torvinor.framework.utils.ComboLog
import com.torvinor.openapi.ComboApplication
import com.landaRen.support.utils.GsonUtils
import com.landaRen.support.utils.ImageUtils
import com.landaRen.support.utils.Utility
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.interf.IShareModule.IShareCallback
import com.landaren.combo.trace.H5LogProxy
import com.landaren.combo.utils.JSONHelper
import com.landaren.platform.utilities.LogRetentionHelper
import com.landaren.sora.share.core.BiliShareAction
import com.landaren.sora.share.core.ImageEntity
import com.landaren.sora.share.core.MysShareBean
import com.landaren.sora.share.core.PinterestCompatConfig
import com.landaren.sora.share.core.Platform
import com.landaren.sora.share.core.ShareCallback
import com.landaren.sora.share.core.ShareLog
import com.landaren.sora.share.core.ShareManager
import com.landaren.sora.share.core.ShareTargetAppInfo
import com.landaren.sora.share.core.TwitterCompatConfig

import java.io.BufferedReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class ShareHandler private constructor() {
    companion object {
        /**
         * Process-wide instance, taken from the holder object so the constructor runs once when
         * first reached.
         */
        var instance: ShareHandler = HandlerHolder.holder
    }

    /**
     * Holder object that creates the single ShareHandler; the constructor is private, so this is
     * the only place an instance is made.
     */
    private object HandlerHolder {
        val holder =
            ShareHandler()
    }

    /**
     * Becomes true only after all three init steps finish without throwing. A failed init leaves
     * it false, so share keeps refusing while a later init call may retry.
     */
    var isInit = false

    /**
     * Order matters: the log switch and compatibility config are set before injectPlatformAndInit,
     * so the platforms start with current settings. Any exception is logged and swallowed, leaving
     * isInit false rather than failing the caller.
     */
    fun init(context: Context) {
        try {
            if (!isInit) {
                syncShareLogSwitch()
                syncShareCompatConfig()
                ShareManager.injectPlatformAndInit(context, getPlatforms())
                isInit = true
            }
        } catch (e: Exception) {
            ComboLog.d("Initialization failed", e)
        }
    }

    /**
     * Mirrors the framework's debug-log flag into the share core's verbose flag; share calls this
     * again each time, so a flag changed after init is picked up.
     */
    private fun syncShareLogSwitch() {
        ShareLog.verbose = ComboLog.allowD
    }

    /**
     * Pushes the latest remote config under two fixed keys into the compat config holders; a
     * missing key passes null through readCompatConfig.
     */
    private fun syncShareCompatConfig() {
        TwitterCompatConfig.setRawConfig(readCompatConfig("share_twitter_compat_config"))
        PinterestCompatConfig.setRawConfig(readCompatConfig("share_pinterest_compat_config"))
    }

    /**
     * Returns null when the production config has no entry for the key, the value unchanged when
     * it is already a String, and otherwise the value serialized by JSONHelper, so setRawConfig
     * always gets text or null.
     */
    private fun readCompatConfig(key: String): String? {
        val any = ConfigCenter.prodConfig().config[key] ?: return null
        return if (any is String) any else JSONHelper.toJSONString(any)
    }

    /**
     * Builds the platform list by class name through reflection, so only the platform classes
     * present in the build get registered.
     */
    private fun getPlatforms(): List<Platform> {
        val result = mutableListOf<Platform>()
        val platformList = mutableListOf(
            "com.landaren.sora.share.weibo.WeiboPlatform",
            "com.landaren.sora.share.qq.QQPlatform",
            "com.landaren.sora.share.twitter.TwitterPlatform",
            "com.landaren.sora.share.kakao.KakaoStoryPlatform",
            "com.landaren.sora.share.qq.QZonePlatform",
            "com.landaren.sora.share.facebook.FacebookPlatform",
            "com.landaren.sora.share.instagram.InstagramPlatform",
            "com.landaren.sora.share.whatsapp.WhatsAppPlatform",
            "com.landaren.sora.share.hyperion.HyperionPlatform",
            "com.landaren.sora.share.hoyolab.HoyolabPlatform",
            "com.landaren.sora.share.bilibili.BiliSharePlatform",
            "com.landaren.sora.share.weixin.bypass.WeiXinBypassFriendPlatform",
            "com.landaren.sora.share.weixin.bypass.WeiXinBypassTimelinePlatform",
            "com.landaren.sora.share.qq.bypass.QQByPassPlatform",
            "com.landaren.sora.share.douyin.DouyinPlatform",
            "com.landaren.sora.share.douyin.DouyinIMPlatform",
            "com.landaren.sora.share.douyin.DouyinIntentPlatform",
            "com.landaren.sora.share.tiktok.TikTokPlatform",
            "com.landaren.sora.share.facebook.intent.FacebookIntentPlatform",
            "com.landaren.sora.share.xhs.XHSPlatform",
            "com.landaren.sora.share.kuaishou.KuaishouPlatform",
            "com.landaren.sora.share.kuaishou.KuaishouIMPlatform",
            "com.landaren.sora.share.line.LinePlatform",
            "com.landaren.sora.share.discord.DiscordPlatform",
            "com.landaren.sora.share.pinterest.PinterestPlatform"
        )
        // Each class needs a public no-argument constructor. A missing class or a failed
        // construction is caught as Throwable, logged and skipped, so one absent platform never
        // stops the rest; the list keeps the order written above.
        platformList.forEach {
            try {
                val cls = Class.forName(it)
                result.add((cls.newInstance() as Platform))
            } catch (throwable: Throwable) {
                ComboLog.d("Fail to add platform($it)!")
            }
        }
        return result
    }

    /**
     * @param params
     * {
     *     "type":"the type of share",
     *     "platform":"the platform of share",
     *     "content":"the content of share",
     *     "images":["the or more images will be shared"],
     *     "title":"the title of share",
     *     "url":"the link of share"
     * }
     *
     * param [type]1-3分别表示纯文本，图片，网页
     *
     * param [platform]为纯数字，1-5依次表示微博，QQ，微信，Twitter，KakaoStory
     * param [images] 可空，如果有图片就取第0个
     * param [url] 可空，网页链接
     */
    fun share(params: String?, callback: IShareCallback?) {
        // The log switch and compat config are resynced on every share, not only at init, so
        // config fetched later still applies to this share.
        if (isInit) {
            syncShareLogSwitch()
            syncShareCompatConfig()
            ComboLog.i("share")
            if (params != null) {
                // The caller's callback is wrapped in a ShareCallbackAdapter, and doShare receives
                // that wrapper as its IShareCallback; a null params string fails at once with a
                // failure result instead.
                val shareCallback = ShareCallbackAdapter(callback)
                doShare(params, shareCallback)
            } else callback?.onShareResult(ShareResult.SHARE_SHARE_FAILED, "share failed | empty parameters")
        } else callback?.onShareResult(ShareResult.SHARE_SHARE_FAILED, "share failed | not initialized successfully")
    }

    private fun doShare(params: String, comboCallback: IShareCallback?) {
        try {
            // Any parse problem, a missing "platform" or "type" (getInt throws) or a number
            // getSharePlatform rejects lands in the catch at the end, which logs and reports a
            // failure result.
            val json = JSONObject(params)

            // Data Every Share Need
            val platform: Int = json.getInt("platform")
            val type: Int = json.getInt("type")
            // optString gives an empty string for absent keys, so these optional fields are never
            // null from here on.
            val content = json.optString("content")
            val title = json.optString("title")
            val urlTitle = json.optString("url_title")
            val url = json.optString("url")
            val urlCover = json.optString("url_cover")

            // Mapped before the start event is recorded, so an unknown platform number throws here
            // and no start event is logged.
            val sharePlatform = getSharePlatform(platform)

            H5LogProxy.recordEvent(
                hashMapOf(
                    "module" to "share",
                    "function" to "share_start_call",
                    "share_platform" to platform,
                    "share_type" to type
                )
            )

            // DouYin IM share is unavailable when the channel uses the intent flow
            if (sharePlatform == "21") {
                // The string id "21" comes only from platform 22. That share goes ahead only when
                // share_config.json has a "DouYin" section whose use_intent is false; a missing
                // section, or use_intent true, returns a failure with platform and type attached.
                // A missing asset throws into the outer catch.
                val shareConfigSource = ComboApplication.getContext().assets.open("share_config.json")
                val shareConfigString = shareConfigSource.bufferedReader().use(BufferedReader::readText)
                val shareConfigJson = JSONObject(shareConfigString)
                val douyinJson = shareConfigJson.optJSONObject("DouYin")
                if (douyinJson == null || douyinJson.optBoolean("use_intent")) {
                    comboCallback?.onShareResult(
                        ShareResult.SHARE_SHARE_FAILED,
                        "share failed | channel not support douyin im share",
                        "platform" to platform, "type" to type
                    )
                    return
                }
            }

            // **_Share Callback_**
            val isHyperionShare = isHyperionShare(platform)
            val isHoyolabShare = isHoYoLabShare(platform)
            // Platform 20 is the only number handled through a BiliShareAction rather than the
            // core's generic text, image or web methods.
            val isBilibiliShare = platform == 20
            // Set for every community-post number and for 21, 22, 23, 24, 26 and 27; it reaches
            // PlatformShareCallback as its justCallbackSuccess argument.
            val noCodeCallback = isHyperionShare
                    || isHoyolabShare
                    || platform == 21
                    || platform == 22
                    || platform == 23
                    || platform == 24
                    || platform == 27
                    || platform == 26
            // The same callback object serves every branch below, so results from all dispatch
            // paths report the same platform number and type.
            val shareCallback = getShareCallback(
                platform,
                type,
                params,
                noCodeCallback,
                comboCallback
            )

            // **_Extra Data Need by Sora Platform_**
            val shareImages = json.optString("images")
            val shareForum = json.optString("forum")
            val shareTopics = json.optString("topics")
            val sharePost = json.optString("post")
            val shareInstant = json.optString("instant")
            val shareSource = json.optString("source")
            val templateId = json.optString("template_id")
            val eventId = json.optString("event_id")
            val categoryId = json.optString("category_id")
            val filterTemplates = json.optString("filter_templates")

            // **_To Share_**
            val shareBean =
                if (isHyperionShare || isHoyolabShare) {
                    // Built only for the two community groups; the numbers both groups accept are
                    // all handled in getShareBean's when, so the else null is not reached from
                    // here.
                    getShareBean(
                        platform,
                        content,
                        title,
                        urlTitle,
                        shareImages,
                        url,
                        shareForum,
                        shareTopics,
                        sharePost,
                        shareInstant,
                        shareSource,
                        eventId,
                        categoryId,
                        templateId,
                        filterTemplates
                    )
                } else {
                    null
                }
            val dynamicAction = if (isBilibiliShare) {
                val topics = GsonUtils.toList(shareTopics, String::class.java)
                val pics = GsonUtils.toList(shareImages, String::class.java)
                val base64 = pics.mapIndexedNotNull { i, base64String ->
                    if (ImageUtils.isBase64Image(base64String)) {
                        val format = ImageUtils.getBase64ImageFormat(base64String) ?: "png"
                        val file = getDefaultPath(i, format)
                        if (Utility.convertBase64ToFile(base64String, file)) {
                            file
                        } else {
                            null
                        }
                    } else {
                        base64String
                    }
                }
                // Text, images and topic are set only when present; only the first topic is used,
                // so ["a","b"] sets topic "a".
                BiliShareAction.shareDynamic().apply {
                    if (!content.isNullOrEmpty()) {
                        shareText = content
                    }
                    if (base64.isNotEmpty()) {
                        setImgList(base64)
                    }
                    if (!topics.isNullOrEmpty()) {
                        topic = topics[0]
                    }
                }
            } else {
                null
            }
            when {
                isHyperionShare -> {
                    // Guard for the nullable bean; for the hyperion numbers getShareBean always
                    // returns a bean.
                    if (shareBean != null) {
                        ShareManager.hyperionShare(
                            SDKConfig.instance.activity,
                            shareCallback,
                            shareBean
                        )
                    }
                }

                isHoyolabShare -> {
                    if (shareBean != null) {
                        ShareManager.hoyolabShare(
                            SDKConfig.instance.activity,
                            shareCallback,
                            shareBean
                        )
                    }
                }

                isBilibiliShare -> {
                    if (dynamicAction != null) {
                        ShareManager.biliShare(
                            SDKConfig.instance.activity,
                            shareCallback,
                            dynamicAction
                        )
                    }
                }

                else -> {
                    // For 21 and 23 the shared text comes from the topics array joined with "|",
                    // for example ["a","b"] gives "a|b", and content is ignored; every other
                    // platform uses content.
                    var contentText =
                        if (platform == 21 || platform == 23) {
                            val topics = GsonUtils.toList(shareTopics, String::class.java)
                            topics.joinToString("|")
                        } else content
                    if (platform == 23) {
                        // For 23 an empty text is replaced by the app's label from the package
                        // manager; if the lookup throws, the warning is logged and the text stays
                        // empty.
                        contentText = if (contentText.isNullOrEmpty()) {
                            try {
                                val pm = ComboApplication.getContext().packageManager
                                val applicationInfo = pm.getApplicationInfo(ComboApplication.getContext().packageName, 0)

                                pm.getApplicationLabel(applicationInfo).toString()
                            } catch (e: Throwable) {
                                ComboLog.w("tiktok get application label error", e)
                                contentText
                            }
                        } else {
                            contentText
                        }
                    }

                    // The images come straight from the JSON array, not from the "images" string
                    // read earlier, so base64 entries are written out here by getShareImages.
                    doCommonShare(
                        type,
                        platform,
                        sharePlatform,
                        shareCallback,
                        contentText,
                        getShareImages(json.optJSONArray("images")),
                        title,
                        url,
                        urlCover,
                        comboCallback
                    )
                }
            }
        } catch (e: Exception) {
            // Catches failures from anywhere in doShare, including the asset reads and
            // getSharePlatform, and turns them into one failure result for the caller.
            ComboLog.d("Caught error when share", e)
            comboCallback?.onShareResult(ShareResult.SHARE_SHARE_FAILED, "share failed | parameters are not the type of json")
        }
    }

    /**
     * Settings come from share_config.json: the "HoYoLab" section gives the display tip and
     * hoyolab game id, and "MiHoYoMYS" gives appId and gameId. A missing section gives empty
     * strings. If the asset cannot be read, backToGameTip stays the package name and the ids stay
     * empty. The outer catch covers the file and the "HoYoLab" read; the inner one lets a bad
     * "MiHoYoMYS" entry fail alone.
     */
    private fun getShareBean(
        platformNum: Int,
        content: String?,
        title: String?,
        urlTitle: String?,
        images: String?,
        url: String?,
        forum: String?,
        topics: String?,
        post: String?,
        instant: String?,
        source: String?,
        eventId: String?,
        categoryId: String?,
        templateId: String?,
        filterTemplates: String?
    ): MysShareBean? {
        val packageName = ComboApplication.getContext().packageName
        var backToGameTip = ComboApplication.getContext().packageName
        var hoyolabGameId = ""
        var appId = ""
        var gameId = ""
        try {
            val shareConfigSource = ComboApplication.getContext().assets.open("share_config.json")
            val shareConfigString = shareConfigSource.bufferedReader().use(BufferedReader::readText)
            val shareConfigJson = JSONObject(shareConfigString)
            val hoyoLabJson = shareConfigJson.optJSONObject("HoYoLab")
            backToGameTip = hoyoLabJson?.optString("backToGameTip") ?: ""
            hoyolabGameId = hoyoLabJson?.optString("gameId") ?: ""
            try {
                val mihoyoJson = shareConfigJson.optJSONObject("MiHoYoMYS")
                appId = mihoyoJson?.optString("appId") ?: ""
                gameId = mihoyoJson?.optString("gameId") ?: ""
            } catch (e: Exception) {
                ComboLog.d("Caught error when share", e)
            }
        } catch (e: Exception) {
            ComboLog.d("Caught error when share", e)
        }
        // Converted once here and shared by every bean type below, even those that ignore some of
        // the lists.
        val topicsArray = GsonUtils.toList(topics, String::class.java)
        val imagesArray = GsonUtils.toList(images, String::class.java)
        val filterTemplatesArray = GsonUtils.toList(filterTemplates, String::class.java)
        // 25 gives a template bean; 12 and 15 a link post; 13 and 16 an image post; 14 and 17 a
        // comment; 18 an instant; 19 a forward. The HoYoLab numbers 25, 15 and 16 also get
        // setHoyolabConfig, while 17 does not, and any number outside these gives null.
        return when (platformNum) {
            25 -> {
                // Topics and filter templates are added one by one in array order; empty or null
                // lists add nothing.
                MysShareBean.template(packageName).apply {
                    if (!content.isNullOrEmpty()) {
                        text = content
                    }
                    if (!topicsArray.isNullOrEmpty()) {
                        topicsArray.forEach {
                            addTopic(it)
                        }
                    }
                    // 模板属性
                    if (!filterTemplatesArray.isNullOrEmpty()) {
                        filterTemplatesArray.forEach {
                            addFilterTemplates(it)
                        }
                    }
                    syncAddImageToMysShareBean(this, imagesArray)
                    // 公共属性
                    setDisPlayName(backToGameTip)
                    setHoyolabConfig(hoyolabGameId, templateId, eventId, source, categoryId)
                }
            }

            12, 15 -> {
                MysShareBean.post(packageName).apply {
                    if (!title.isNullOrEmpty()) {
                        setTitle(title)
                    }
                    if (!content.isNullOrEmpty()) {
                        text = content
                    }
                    if (!url.isNullOrEmpty()) {
                        // When the current config is oversea, the link goes through
                        // LogRetentionHelper.addLrsagQueryIfMinor before being added; otherwise it
                        // is used unchanged.
                        val encodedUrl = if (ConfigCenter.currentConfig().isOversea()) {
                            LogRetentionHelper.addLrsagQueryIfMinor(url)
                        } else {
                            url
                        }
                        // Link title falls back from url_title to title, then to an empty string,
                        // so the call always gets a non-null title.
                        val urlTitleTemp = urlTitle?.takeIf { it.isNotEmpty() } ?: (title ?: "")
                        addLink(encodedUrl, urlTitleTemp)
                    }
                    if (!forum.isNullOrEmpty()) {
                        setForumId(forum)
                    }
                    if (!topicsArray.isNullOrEmpty()) {
                        topicsArray.forEach {
                            addTopic(it)
                        }
                    }
                    if (appId.isNotEmpty()) {
                        setAppId(appId)
                    }
                    if (gameId.isNotEmpty()) {
                        setGameId(gameId)
                    }
                    syncAddImageToMysShareBean(this, imagesArray)
                    setDisPlayName(backToGameTip)
                    // 公共属性
                    if (platformNum == 15) {
                        setHoyolabConfig(hoyolabGameId, templateId, eventId, source, categoryId)
                    }
                }
            }

            13, 16 -> {
                MysShareBean.imgPost(packageName).apply {
                    if (!title.isNullOrEmpty()) {
                        setTitle(title)
                    }
                    if (!content.isNullOrEmpty()) {
                        text = content
                    }
                    if (!forum.isNullOrEmpty()) {
                        setForumId(forum)
                    }
                    if (!topicsArray.isNullOrEmpty()) {
                        topicsArray.forEach {
                            addTopic(it)
                        }
                    }
                    if (appId.isNotEmpty()) {
                        setAppId(appId)
                    }
                    if (gameId.isNotEmpty()) {
                        setGameId(gameId)
                    }
                    syncAddImageToMysShareBean(this, imagesArray)
                    setDisPlayName(backToGameTip)
                    // 公共属性
                    if (platformNum == 16) {
                        setHoyolabConfig(hoyolabGameId, templateId, eventId, source, categoryId)
                    }
                }
            }

            14, 17 -> {
                // A comment bean always gets a post argument; a null post becomes an empty string.
                MysShareBean.comment(packageName, post ?: "").apply {
                    if (!content.isNullOrEmpty()) {
                        text = content
                    }
                    syncAddImageToMysShareBean(this, imagesArray)
                    setDisPlayName(backToGameTip)
                }
            }

            18 -> {
                MysShareBean.instant(packageName).apply {
                    if (appId.isNotEmpty()) {
                        setAppId(appId)
                    }
                    if (!content.isNullOrEmpty()) {
                        text = content
                    }
                    if (!topicsArray.isNullOrEmpty()) {
                        topicsArray.forEach {
                            addTopic(it)
                        }
                    }
                    syncAddImageToMysShareBean(this, imagesArray)
                    setDisPlayName(backToGameTip)
                }
            }

            19 -> {
                // Post and instant ids are set only when non-empty, so a forward with neither
                // carries just text, app id and images.
                MysShareBean.forward(packageName).apply {
                    if (appId.isNotEmpty()) {
                        setAppId(appId)
                    }
                    if (!content.isNullOrEmpty()) {
                        text = content
                    }
                    if (!post.isNullOrEmpty()) {
                        setPostId(post)
                    }
                    if (!instant.isNullOrEmpty()) {
                        setInstantId(instant)
                    }
                    syncAddImageToMysShareBean(this, imagesArray)
                    setDisPlayName(backToGameTip)
                }
            }

            else -> null
        }
    }

    /**
     * Images are added in list order: base64 entries are written to a file and added as local
     * images, network addresses as remote images, and anything else as a local path. A base64
     * entry that cannot be written is logged and skipped, so the bean can end up with fewer images
     * than given.
     */
    private fun syncAddImageToMysShareBean(
        shareBean: MysShareBean,
        images: List<String>
    ) {
        val listSize = images.size
        for (i in 0 until listSize) {
            val imageUrl = images[i]
            if (ImageUtils.isBase64Image(imageUrl)) {
                val imageFormat: String = ImageUtils.getBase64ImageFormat(imageUrl) ?: "png"
                val filePath = getDefaultPath(
                    i, imageFormat
                )
                if (Utility.convertBase64ToFile(imageUrl, filePath))
                    shareBean.addLocalImage(SDKConfig.instance.activity, filePath)
                else ComboLog.d("Not supported Base64 converted to storage file $imageUrl")
            } else if (Utility.isNetworkResource(imageUrl)) {
                shareBean.addRemoteImage(imageUrl)
            } else {
                shareBean.addLocalImage(SDKConfig.instance.activity, imageUrl)
            }
        }
    }

    /**
     * soraSharePlatform is the core's string id used for the share itself, while
     * comboSharePlatform is the caller's number, used only in failure results. A type other than
     * 1, 2 or 3 passes every branch without sharing or calling back.
     */
    private fun doCommonShare(
        type: Int,
        comboSharePlatform: Int,
        soraSharePlatform: String,
        callback: ShareCallback,
        text: String,
        imageList: List<ImageEntity>,
        title: String,
        url: String,
        urlCover: String = "",
        comboCallback: IShareCallback?
    ) {
        // _**1.Text Share**_
        if (type == 1) {
            ShareManager.shareText(
                SDKConfig.instance.activity,
                soraSharePlatform,
                callback,
                text
            )
            return
        }

        // _**2.Pictures Share**_
        if (type == 2) {
            // An empty image list never reaches the core; the caller gets a failure result tagged
            // with platform and type instead.
            if (imageList.isNotEmpty()) {
                ShareManager.shareMultiImages(
                    SDKConfig.instance.activity,
                    soraSharePlatform,
                    callback,
                    imageList,
                    true,
                    text,
                    title
                )
            } else comboCallback?.onShareResult(
                ShareResult.SHARE_SHARE_FAILED,
                "share failed | image empty",
                "platform" to comboSharePlatform, "type" to type
            )
            return
        }

        // _**3.Web Page Share**_
        if (type == 3) {
            // _**3.1.Pick a picture**_
            var shareImage: ImageEntity? = if (imageList.isNotEmpty()) imageList[0] else null
            // 3.1.1.DouYin IM
            if (soraSharePlatform == getSharePlatform(22)) {
                // For the platform mapped from 22, a network url_cover replaces the first image as
                // the page cover; a local or empty cover keeps the first image.
                if (Utility.isNetworkResource(urlCover)) {
                    shareImage = ImageEntity.ofUrl(urlCover)
                }
            }

            // _**3.2.Share to**_
            val encodedUrl = if (ConfigCenter.currentConfig().isOversea()) {
                LogRetentionHelper.addLrsagQueryIfMinor(url)
            } else {
                url
            }
            ShareManager.shareWebPage(
                SDKConfig.instance.activity, soraSharePlatform, callback,
                title, text, shareImage, encodedUrl
            )
            return
        }
    }

    /**
     * A null array gives an empty list; entries whose base64 write fails are left out, so the
     * result can be shorter than the input.
     */
    private fun getShareImages(imageList: JSONArray?): List<ImageEntity> {
        val list = mutableListOf<ImageEntity>()
        if (imageList != null) {
            for (i in 0 until imageList.length()) {
                getImageEntity(i, imageList.getString(i))?.let {
                    list.add(it)
                }
            }
        }
        return list
    }

    private fun getImageEntity(index: Int, image: String): ImageEntity? {
        // Base64 data is written to a file named by getDefaultPath with its index, defaulting to
        // png when no format is detected; other strings become URL entities when they are network
        // resources and file entities otherwise.
        return if (ImageUtils.isBase64Image(image)) {
            val imageFormat: String = ImageUtils.getBase64ImageFormat(image) ?: "png"
            val filePath = getDefaultPath(
                index, imageFormat
            )
            if (Utility.convertBase64ToFile(image, filePath)) {
                ImageEntity.ofFile(filePath)
            } else {
                ComboLog.d("Not supported Base64 converted to storage file")
                null
            }
        } else {
            if (Utility.isNetworkResource(image)) ImageEntity.ofUrl(image) else ImageEntity.ofFile(
                image
            )
        }
    }

    /**
     * Bundles the caller's callback, this handler, the caller's platform number, the type and the
     * flag into one PlatformShareCallback; params is accepted but not passed on.
     */
    private fun getShareCallback(
        comboSharePlatform: Int,
        type: Int,
        params: String,
        justCallbackSuccess: Boolean = false,
        comboCallback: IShareCallback?
    ): PlatformShareCallback {
        return PlatformShareCallback(
            comboCallback,
            this@ShareHandler,
            comboSharePlatform,
            type,
            justCallbackSuccess
        )
    }

    /**
     * Returns "" when both fields are null or blank; otherwise each non-blank one adds a " | key:
     * value" segment, for example stage "x" with a blank reason gives " | fallback_stage: x".
     */
    internal fun fallbackTrace(shareTargetAppInfo: ShareTargetAppInfo?): String {
        val fallbackStage = shareTargetAppInfo?.fallbackStage
        val fallbackReason = shareTargetAppInfo?.fallbackReason
        if (fallbackStage.isNullOrBlank() && fallbackReason.isNullOrBlank()) {
            return ""
        }
        return buildString {
            if (!fallbackStage.isNullOrBlank()) {
                append(" | fallback_stage: ")
                append(fallbackStage)
            }
            if (!fallbackReason.isNullOrBlank()) {
                append(" | fallback_reason: ")
                append(fallbackReason)
            }
        }
    }

    private fun isWeChatShare(platformNum: Int): Boolean {
        return platformNum == 3 ||
                platformNum == 7
    }

    /**
     * Same five numbers that getSharePlatform maps to "12" and that usableShareChannels lists for
     * "MiHoYoMYS".
     */
    private fun isHyperionShare(platformNum: Int): Boolean {
        return platformNum == 14 ||
                platformNum == 12 ||
                platformNum == 13 ||
                platformNum == 18 ||
                platformNum == 19
    }

    /**
     * Same four numbers that getSharePlatform maps to "14" and that usableShareChannels lists for
     * "HoYoLab".
     */
    private fun isHoYoLabShare(platformNum: Int): Boolean {
        return platformNum == 17 ||
                platformNum == 15 ||
                platformNum == 16 ||
                platformNum == 25
    }

    /**
     * Maps the caller's numbering to the string ids the share core uses; most are fixed, but 2, 8
     * and 21 depend on share_config.json, and any unlisted number throws IllegalArgumentException.
     */
    private fun getSharePlatform(ownPlatform: Int): String {
        return when (ownPlatform) {
            1 -> "1"
            2 -> {
                // The "QQ" section's BypassApproval true gives "18", false gives "2". A missing
                // file, section or key makes getJSONObject or getBoolean throw, which gives "18".
                try {
                    val shareConfigSource = ComboApplication.getContext().assets.open("share_config.json")
                    val shareConfigString = shareConfigSource.bufferedReader().use(BufferedReader::readText)
                    val shareConfigJson = JSONObject(shareConfigString)
                    val byPassApproval = shareConfigJson.getJSONObject("QQ").getBoolean("BypassApproval")
                    if (byPassApproval) "18" else "2"
                } catch (e: Exception) {
                    ComboLog.d("Caught error when share", e)
                    "18"
                }
            }

            3 -> "16"
            4 -> "4"
            5 -> "5"
            6 -> "6"
            7 -> "17"
            8 -> {
                // use_intent true under "Facebook" gives "24"; a missing section, a false flag or
                // a read error gives "8".
                try {
                    val shareConfigSource = ComboApplication.getContext().assets.open("share_config.json")
                    val shareConfigString = shareConfigSource.bufferedReader().use(BufferedReader::readText)
                    val shareConfigJson = JSONObject(shareConfigString)
                    val fbInfo = shareConfigJson.optJSONObject("Facebook")
                    if (fbInfo != null && fbInfo.optBoolean("use_intent")) {
                        "24"
                    } else {
                        "8"
                    }
                } catch (e: Exception) {
                    "8"
                }
            }
            // hyperion channels share one sora platform
            14, 12, 18, 19, 13 -> "12"
            9 -> "9"
            10 -> "10"
            11 -> "11"
            20 -> "15"
            21 -> {
                // Must agree with doShare's check and usableShareChannels: a missing "DouYin"
                // section, use_intent true or a read error all give "22", and only use_intent
                // false gives "20".
                try {
                    val shareConfigSource = ComboApplication.getContext().assets.open("share_config.json")
                    val shareConfigString = shareConfigSource.bufferedReader().use(BufferedReader::readText)
                    val shareConfigJson = JSONObject(shareConfigString)
                    val douYinJson = shareConfigJson.optJSONObject("DouYin")
                    if (douYinJson == null || douYinJson.optBoolean("use_intent")) {
                        "22"
                    } else {
                        "20"
                    }
                } catch (e: Exception) {
                    "22"
                }
            }
            22 -> "21"
            // HoYoLab channels share one sora platform
            25, 16, 17, 15 -> "14"
            23 -> "23"
            24 -> "26"
            26 -> "27"
            27 -> "28"

            28 -> "29"
            29 -> "30"
            30 -> "31"
            else -> throw IllegalArgumentException("Not found platform: $ownPlatform")
        }
    }

    /**
     * Name is share_pic_ plus a yyyyMMdd_HHmmss timestamp, the index and the format, for example
     * share_pic_<timestamp>_0.png. Writes in the same second are told apart only by index. The
     * directory is the activity's external files dir when external storage is mounted, else its
     * internal files dir.
     */
    private fun getDefaultPath(index: Int, imageFormat: String): String {
        val fileName = "share_pic_" + SimpleDateFormat(
            "yyyyMMdd_HHmmss",
            Locale.US
        ).format(Date()) + "_" + index + "." + imageFormat
        ComboLog.d("fileName: $fileName")
        val directory = TextUtils.equals(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED)
        val path = if (directory) SDKConfig.instance.activity.getExternalFilesDir(null)?.absolutePath else SDKConfig.instance.activity.filesDir?.absolutePath
        return "$path/$fileName"
    }

    /**
     * Returns the caller-side platform numbers whose config keys exist in share_config.json, as a
     * JSON array string; any read or parse error gives "[]".
     */
    fun usableShareChannels(): String {
        return try {
            val shareConfigSource = ComboApplication.getContext().assets.open("share_config.json")
            val shareConfigString = shareConfigSource.bufferedReader().use(BufferedReader::readText)
            val shareConfigJson = JSONObject(shareConfigString)
            val platforms = JSONArray()
            if (shareConfigJson.has("SinaWeibo")) {
                platforms.put(1)
            }
            if (shareConfigJson.has("QQ")) {
                platforms.put(2)
            }
            if (shareConfigJson.has("Wechat")) {
                platforms.put(3)
            }
            if (shareConfigJson.has("Twitter")) {
                platforms.put(4)
            }
            if (shareConfigJson.has("KakaoStory")) {
                platforms.put(5)
            }
            if (shareConfigJson.has("QZone")) {
                platforms.put(6)
            }
            if (shareConfigJson.has("WechatMoments")) {
                platforms.put(7)
            }

            // Adds 3 and 7 again, so a config holding "Wechat", "WechatMoments" and "WechatByPass"
            // lists them twice; the array is not deduplicated.
            if (shareConfigJson.has("WechatByPass")) {
                platforms.put(3)
                platforms.put(7)
            }

            if (shareConfigJson.has("Facebook")) {
                platforms.put(8)
            }

            if (shareConfigJson.has("Instagram")) {
                platforms.put(9)
            }
            if (shareConfigJson.has("WhatsApp")) {
                platforms.put(10)
            }

            if (shareConfigJson.has("FacebookMessenger")) {
                platforms.put(11)
            }

            if (shareConfigJson.has("MiHoYoMYS")) {
                platforms.put(12)
                platforms.put(13)
                platforms.put(14)
                platforms.put(18)
                platforms.put(19)
            }

            if (shareConfigJson.has("HoYoLab")) {
                platforms.put(15)
                platforms.put(16)
                platforms.put(17)
                platforms.put(25)
            }

            if (shareConfigJson.has("Bilibili")) {
                platforms.put(20)
            }
            // 21 is listed whenever the "DouYin" key exists, but 22 only when its section has
            // use_intent false, matching the check doShare applies to platform 22.
            if (shareConfigJson.has("DouYin")) {
                val douyinInfo = shareConfigJson.optJSONObject("DouYin")
                val useIntent =
                    douyinInfo == null || douyinInfo.optBoolean("use_intent")
                platforms.put(21)
                if (!useIntent) {
                    platforms.put(22)
                }
            }
            if (shareConfigJson.has("tiktok")) {
                platforms.put(23)
            }
            if (shareConfigJson.has("xhs")) {
                platforms.put(24)
            }
            if (shareConfigJson.has("kuaishou")) {
                platforms.put(27)
                platforms.put(26)
            }
            if (shareConfigJson.has("line")) {
                platforms.put(28)
            }
            if (shareConfigJson.has("discord")) {
                platforms.put(29)
            }
            if (shareConfigJson.has("Pinterest")) {
                platforms.put(30)
            }
            platforms.toString()
        } catch (e: Exception) {
            ComboLog.d("Caught error when share", e)
            JSONArray().toString()
        }
    }

}
