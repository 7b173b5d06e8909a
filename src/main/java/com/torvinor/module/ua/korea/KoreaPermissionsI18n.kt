/*
 * Supplies the Korean strings for the permissions notice page. getString looks a key up in a map
 * read from the assets JSON, then in the built-in fallback map, and finally returns the key
 * itself. The accessors at the end only call getString with the key constants. The synchronized
 * loader caches its result in koMap, and an empty map is cached after a failure, so the file is
 * read at most once per process.
 */
package com.torvinor.module.ua.korea

import android.content.Context
import com.torvinor.framework.utils.ComboLog
import com.torvinor.openapi.ComboApplication
import com.torvinor.support.base.Tools
import com.landaRen.support.utils.GsonUtils

/**
 * 韩服"应用程序访问权限提示"页的多语言文案。
 *
 * 文案来源：运行时从 assets/{@code sdk/s/ko.json} 加载（key 为 `permissions_tips_*`）；
 * 如果 json 里没有对应 key，再回落到内置默认常量，仍没有则返回 key 本身。
 */
internal object KoreaPermissionsI18n {

    /** 文案 key。 */
    const val TITLE = "permissions_tips_title"
    /**
     * Each key is looked up both in the JSON file and in the fallback map.
     */
    const val DESC = "permissions_tips_desc"
    const val REQUIRED = "permissions_tips_required"
    const val OPTIONAL = "permissions_tips_optional"
    const val CONFIRM = "permissions_tips_confirm"

    /** 韩文文案文件在 assets 中的路径。 */
    const val KO_ASSETS_PATH = "sdk/s/ko.json"

    /** 文案使用的语言代码。 */
    const val FONT_LANGUAGE = "ko"
    internal const val TAG = "KoreaPermissionsI18n"

    /** 懒加载一次就缓存住，没必要每个字段单独读一遍文件。 */
    private var koMap: Map<String, String>? = null

    /**
     * 内置兜底常量：ko.json 中没有对应文案时使用。
     */
    private val fallback = mapOf(
        TITLE to "접근 권한 안내",
        DESC to "본 안내는 서비스 이용 중 필요할 수 있는 접근 권한에 대해 안내해 드리는 것으로, 권한 요청이나 동의 절차가 아닙니다. 선택 접근 권한에 동의하지 않아도 서비스를 이용할 수 있으나, 일부 기능은 제한될 수 있습니다.",
        REQUIRED to "필수 접근 권한",
        OPTIONAL to "선택 접근 권한",
        CONFIRM to "확인",
    )

    /**
     * 加载 assets/sdk/s/ko.json（key -> string value）。json 里的 Unicode 转义串先用
     * [Tools.unicodeToCn] 转成真正的韩文再解析；加载失败时缓存空 map。
     */
    @Suppress("UNCHECKED_CAST")
    @Synchronized
    private fun loadKoMap(context: Context): Map<String, String> {
        // This check runs inside the synchronized method, so concurrent first callers cannot read
        // the file twice.
        koMap?.let { return it }
        val loaded: Map<String, String>? = try {
            // Any exception from opening, reading, unescaping or parsing is caught below and leads
            // to an empty map.
            val json = context.assets.open(KO_ASSETS_PATH).bufferedReader().use { it.readText() }
            val jsonCn = Tools.unicodeToCn(json)
            GsonUtils.toMaps<String>(jsonCn) as Map<String, String>?
        } catch (th: Exception) {
            ComboLog.i("$TAG load $KO_ASSETS_PATH failed, use fallback", th)
            null
        }
        // A null parse result is cached as an empty map as well.
        val result = loaded ?: emptyMap()
        koMap = result
        return result
    }

    /**
     * 先取 ko.json 里的文案；为空时回落到内置常量，再没有就返回 key 本身。
     */
    fun getString(key: String): String {
        val context = ComboApplication.getContext()
        val fileValue = loadKoMap(context)[key]
        // An empty value in the file counts as missing; for example, "permissions_tips_title": ""
        // gives the fallback title.
        if (!fileValue.isNullOrEmpty()) {
            return fileValue
        }

        // A key found in neither map, such as "permissions_tips_x", comes back unchanged.
        return fallback[key] ?: key
    }

    /** 权限页标题。 */
    fun title(): String = getString(TITLE)

    /** 权限页说明文案。 */
    fun description(): String = getString(DESC)

    /** "필수 접근 권한" */
    fun requiredTitle(): String = getString(REQUIRED)

    /** "선택 접근 권한" */
    fun optionalTitle(): String = getString(OPTIONAL)

    /** "확인" */
    fun confirm(): String = getString(CONFIRM)
}
