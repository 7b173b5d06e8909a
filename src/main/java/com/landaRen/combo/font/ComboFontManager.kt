/*
 * Tracks the SDK's downloaded font files, resolves a Typeface for a language and applies it across
 * a view tree. Downloaded fonts are recorded in shared preferences as a JSON array of {name, md5}
 * objects, while the files themselves live under sdk/font_new/. init must run first: it removes
 * the older sdk/font/ directory and loads the recorded names whose files still exist into
 * readyFontPath. createTypeface and the path getters use a downloaded file only when its name is
 * in that set, and otherwise use the bundled asset under sdk/font/. updateFontDownload inserts or
 * updates preference entries, and cleanInvalidFonts removes flagged names from memory, disk and
 * preferences.
 */
package com.landaren.combo.font

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.landaRen.support.utils.FontNameUtils
import com.landaRen.support.utils.LogUtils
import com.landaRen.support.utils.PreferenceTools
import com.landaRen.support.utils.StringUtils
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.info.SDKInfo
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object ComboFontManager {
    const val BASE_ASSET = "sdk/font/"
    const val FONT_DOWNLOAD_SP_NAME = "font_download_sp_name"
    const val FONT_DOWNLOAD_KEY = "font_download_key"
    const val NAME = "name"
    const val MD5 = "md5"
    const val FALLBACK_FONT_NAME = "zh-cn.ttf"
    /**
     * When true, createTypeface and getFontEntirePathOnlyReady skip downloaded files and use
     * assets only; downloadFont resets it to false, and the internal setter keeps outside modules
     * from changing it.
     */
    var useAssetsFont = false
        internal set

    /**
     * Holds bare file names as returned by FontNameUtils, not full paths; within this object names
     * enter it only in fetchLocalReadyFont and leave it only in cleanInvalidFonts.
     */
    private val readyFontPath = HashSet<String>()
    /**
     * Names flagged during fetchLocalReadyFont; a flagged name whose file exists is still added to
     * readyFontPath and stays usable until cleanInvalidFonts runs.
     */
    private val invalidFonts = mutableSetOf<String>()

    fun init(context: Context) {
        // The old layout is deleted inside the callback handed to DownloadHelper.clearFont, while
        // fetchLocalReadyFont below runs right away, without waiting for that callback.
        val oldFontDir =
            File("${getFontDownloadPath(context)}${File.separator}sdk${File.separator}font/")
        if(oldFontDir.exists()) {
            DownloadHelper.getInstance().clearFont{ 
                deleteOldPath(context, oldFontDir)
            }
        }
        fetchLocalReadyFont(context)
    }

    @JvmStatic
    fun applyFont(root: View, fontName: String, typeface: Typeface?) {
        applyFont(root, fontName, typeface, SDKInfo.isNap(), null)
    }

    @JvmStatic
    fun applyFont(root: View, fontName: String, typeface: Typeface?, expectIds: List<Int>?) {
        applyFont(root, fontName, typeface, SDKInfo.isNap(), expectIds)
    }

    /**
     * buttonTextItalic comes from SDKInfo.isNap(); a Button is also a TextView, so when that flag
     * is false a Button falls through to the plain TextView branch.
     */
    private fun applyFont(
        root: View,
        fontName: String,
        typeface: Typeface?,
        buttonTextItalic: Boolean,
        expectIds: List<Int>?
    ) {
        try {
            if (root is ViewGroup) {
                for (i in 0 until root.childCount) {
                    val child = root.getChildAt(i)
                    // Skipping a matched ViewGroup child skips its whole subtree, so no descendant
                    // of it is restyled.
                    if (expectIds != null && expectIds.contains(child.id)) continue
                    applyFont(child, fontName, typeface, buttonTextItalic, expectIds)
                }
                // A ViewGroup itself never receives the typeface; only its leaf descendants do.
                return
            }
            if (buttonTextItalic && root is Button) {
                root.setTypeface(typeface, Typeface.ITALIC)
                return
            }
            if (root is TextView) {
                // Covers the top-level call, where root is a TextView whose own id is listed in
                // expectIds.
                if (expectIds != null && expectIds.contains(root.id)) return
                root.typeface = typeface
            }
        } catch (e: Exception) {
            LogUtils.e(
                StringUtils.safeFormat(
                    "Error occured when trying to apply %s font for %s view",
                    fontName, root
                ), e
            )
        }
    }

    fun downloadFont(context: Context, appId: String) {
        useAssetsFont = false
        ComboNetClient.default()
            .requestWithUrlId("getFont")
            .withRequestConfig(FontRequestConfig(appId))
            .enqueue(FontDownloadCallback(context))
    }

    /**
     * Reads the whole asset into memory and hex-encodes the MD5 digest as 32 lowercase characters;
     * masking with 0xFF turns byte -1 into "ff" rather than a sign-extended value. It returns an
     * empty string when the asset is missing or reading fails.
     */
    internal fun calcAssetsFontMD5(context: Context, fontName: String): String {
        val fontFileName = "$BASE_ASSET$fontName"
        if (!isAssetsExits(context, fontFileName)) {
            return ""
        }
        return try {
            val inputSteam = context.assets.open(fontFileName)
            inputSteam.use {
                val data: ByteArray = it.readBytes()
                val digest: ByteArray =
                    MessageDigest.getInstance("MD5").digest(data)
                digest.joinToString("") {
                    "%02x".format(it.toInt() and 0xFF)
                }
            }
        } catch (e: Exception) {
            LogUtils.w(e)
            ""
        }
    }

    @JvmOverloads
    @JvmStatic
    fun createTypeface(context: Context, language: String? = null): Typeface? {
        // A null or blank language falls back to the caller's language from SDKInfo.
        val realLanuage = language?.takeIf { it.isNotBlank() } ?: SDKInfo.getCallerInfo().language
        val fontName = FontNameUtils.languageToFontName(realLanuage)

        if (useAssetsFont) {
            return getAssetsFont(context, fontName)
        }

        // getFontEntirePath substitutes zh-cn.ttf when the language's font is not ready, so a
        // matched file here can be the downloaded zh-cn.ttf serving another language; the local
        // name shadows the field, hence this.readyFontPath in the loop.
        val readyFontPath = getFontEntirePath(context, realLanuage)
        if (File(readyFontPath).exists()) {
            this.readyFontPath.forEach {  path ->
                if (readyFontPath.endsWith(path)) {
                    Log.e("tag1", "create ready font:$readyFontPath , len: ${File(readyFontPath).length()}")
                    return Typeface.createFromFile(readyFontPath)
                }
            }
            // The file exists on disk but no ready name matches its path, so the bundled asset is
            // used.
            return getAssetsFont(context, fontName)
        }
        return getAssetsFont(context, fontName)

    }

    /**
     * Returns null when the asset is absent, and callers such as applyFont then receive a null
     * typeface.
     */
    private fun getAssetsFont(context: Context, fontName: String): Typeface? {
        //返回默认font
        val assetFilePath = "$BASE_ASSET$fontName"
        if (isAssetsExits(context, assetFilePath)) {
            return Typeface.createFromAsset(context.assets, assetFilePath)
        }
        return null
    }

    @JvmStatic
    fun getFontParentPath(context: Context): String {
        // Creates the directory as a side effect of every call; the trailing separator lets
        // callers append a file name directly.
        val readyFontDir = File("${getFontDownloadPath(context)}${File.separator}sdk${File.separator}font_new/")
        if(!readyFontDir.exists()) readyFontDir.mkdirs()
        val readyFontDirPath = "${readyFontDir.absolutePath}${File.separator}"
        return readyFontDirPath
    }

    @JvmStatic
    fun getFontEntirePathOnlyReady(context: Context, lang: String = SDKInfo.getCallerInfo().language): String {
        // Returns a relative asset path unless the name is ready, in which case it is an absolute
        // file path, so callers must handle both forms.
        if(useAssetsFont) return "${BASE_ASSET}${FontNameUtils.languageToFontName(lang)}"
        val fontName = FontNameUtils.languageToFontName(lang)

        if(readyFontPath.contains(fontName)) return "${getFontParentPath(context)}${fontName}"
        return "${BASE_ASSET}${FontNameUtils.languageToFontName(lang)}"
    }


    @JvmOverloads
    @JvmStatic
    fun getFontEntirePath(context: Context, lang: String = SDKInfo.getCallerInfo().language): String {
        val fontName = FontNameUtils.languageToFontName(lang)
        // Unlike getFontEntirePathOnlyReady, this never falls back to assets: an unready name
        // yields the zh-cn.ttf path in the download directory, whether or not that file exists.
        return "${getFontParentPath(context)}${if(!readyFontPath.contains(fontName)) "zh-cn.ttf" else fontName}"
    }

    private fun isAssetsExits(context: Context, fileName: String): Boolean {
        try {
            val assetManager = context.assets
            // Existence is tested by opening and closing the asset; an IOException means it is
            // absent.
            assetManager.open(fileName).close()
            return true
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Deletes files depth-first before removing each directory; the results of delete are ignored,
     * and a null listing is skipped.
     */
    private fun deleteOldPath(context: Context, oldFontDir: File) {
        if (!oldFontDir.isDirectory) return
        oldFontDir.listFiles()?.forEach{file-> 
            if(file.isFile) {
                file.delete()
            }else{
                deleteOldPath(context, file)
            }
        }
        oldFontDir.delete()
    }

    private fun fetchLocalReadyFont(context: Context) {
        // A missing preference becomes "", which JSONArray rejects with a JSONException, so
        // nothing is loaded and nothing is rewritten.
        val downloadedStr = PreferenceTools.getString(
            context,
            FONT_DOWNLOAD_SP_NAME, FONT_DOWNLOAD_KEY
        ) ?: ""
        try {
            val abandon = mutableListOf<Int>()
            val json = JSONArray(downloadedStr)
            val len = json.length()
            for (i in 0 until len) {
                // getJSONObject throws on a non-object element, which aborts the loop and leaves
                // readyFontPath partly filled and the preference unsaved.
                val obj = json.getJSONObject(i)
                val fileName = obj.optString(NAME)
                if (FontNameUtils.isFontNameInvalid(fileName)) {
                    invalidFonts.add(fileName)
                }
                if(File("${getFontParentPath(context)}${fileName}").exists()){
                    readyFontPath.add(fileName)
                }else{
                    abandon.add(i)
                }
            }
            // remove from the end so the remaining indices stay valid
            abandon.asReversed().forEach{
                json.remove(it)
            }
            // The saved array keeps only entries whose files exist, so stale records are dropped
            // for the next start.
            PreferenceTools.saveString(
                context,
                FONT_DOWNLOAD_SP_NAME,
                FONT_DOWNLOAD_KEY,
                json.toString()
            )
        } catch (e: JSONException) {
            LogUtils.d("local json error:$e")
        }
    }


    /**
     * Updates by name: every existing entry with fileName gets the new md5, and a new entry is
     * appended only if none matched. It does not add the name to readyFontPath.
     */
    internal fun updateFontDownload(context: Context, fileName: String, newMd5: String) {
        val downloadedStr = PreferenceTools.getString(
            context,
            FONT_DOWNLOAD_SP_NAME, FONT_DOWNLOAD_KEY
        )
        // A null or empty preference starts a fresh array holding just this entry.
        if (TextUtils.isEmpty(downloadedStr)) {
            val json = JSONArray()
            val obj = JSONObject()
            obj.putOpt(NAME, fileName)
            obj.putOpt(MD5, newMd5)
            json.put(obj)
            PreferenceTools.saveString(
                context, FONT_DOWNLOAD_SP_NAME, FONT_DOWNLOAD_KEY,
                json.toString()
            )
        } else {
            try {
                val json = JSONArray(downloadedStr)
                var isUpdate = false
                val len = json.length()
                for (i in 0 until len) {
                    val obj = json.optJSONObject(i)
                    val download = obj.optString(NAME)
                    if (!TextUtils.isEmpty(download) && download == fileName) {
                        obj.put(MD5, newMd5)
                        isUpdate = true
                    }
                    json.put(i, obj)
                }
                if (!isUpdate) {
                    val obj = JSONObject()
                    obj.putOpt(NAME, fileName)
                    obj.putOpt(MD5, newMd5)
                    json.put(obj)
                }
                PreferenceTools.saveString(
                    context, FONT_DOWNLOAD_SP_NAME,
                    FONT_DOWNLOAD_KEY, json.toString()
                )
            } catch (e: JSONException) {
                // On a parse failure nothing is saved, so the new md5 is not recorded.
                LogUtils.d("update font download :$e")
            }
        }
    }
    private fun getFontDownloadPath(context: Context): String {
        // Falls back to internal filesDir when external storage is unavailable and
        // getExternalFilesDir returns null.
        var path = context.getExternalFilesDir("")?.absolutePath
        if (path == null) {
            path = context.filesDir.absolutePath
        }
        return path
    }

    internal fun cleanInvalidFonts(context: Context) {
        if(invalidFonts.isEmpty()) return
        invalidFonts.forEach{fontName-> 
            readyFontPath.remove(fontName)
            val fullPath = getFontParentPath(context) + fontName
            // Each flagged name is dropped from memory first, then its file under font_new/ is
            // passed to DownloadHelper for removal.
            DownloadHelper.getInstance().clean(fullPath)
        }
        invalidFonts.clear()
        val downloadedStr = PreferenceTools.getString(
            context,
            FONT_DOWNLOAD_SP_NAME, FONT_DOWNLOAD_KEY
        )
        try {
            val abandon = mutableListOf<Int>()
            val json = JSONArray(downloadedStr)
            val len = json.length()
            for (i in 0 until len) {
                val obj = json.getJSONObject(i)
                val fileName = obj.optString(NAME)
                // Validity is checked again for every stored name rather than taken from the
                // cleared set, so any invalid record is removed.
                if (FontNameUtils.isFontNameInvalid(fileName)) {
                    abandon.add(i)
                }
            }
            // remove from the end so the remaining indices stay valid
            abandon.asReversed().forEach{
                json.remove(it)
            }
            PreferenceTools.saveString(
                context,
                FONT_DOWNLOAD_SP_NAME,
                FONT_DOWNLOAD_KEY,
                json.toString()
            )
        }catch (e: Exception){
            LogUtils.w("clean invalid font name in sp err: $e")
        }
    }
}
