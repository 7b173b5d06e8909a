package com.landaren.combo.font

import android.content.Context
import com.google.gson.annotations.SerializedName
import com.landaRen.support.utils.FontNameUtils
import com.landaRen.support.utils.LogUtils
import com.landaren.combo.common.ComboResponseCallback
import com.landaren.combo.info.SDKInfo
import com.torvinor.support.base.getMd5
import java.io.File

class FontList(@SerializedName("fonts") val fonts: List<FontItem>?)

class FontItem(val name: String?, val url: String?, val md5: String?)

/**
 * The server's fonts: when the caller language's font in the assets is the server's, the assets
 * are used; otherwise each font whose file is missing or differs is downloaded, MD5-checked and
 * recorded, to be used from the next start on. Names that are no fonts any more are cleaned.
 */
internal class FontDownloadCallback(private val context: Context) : ComboResponseCallback<FontList>() {
    override fun onSuccess(result: FontList?) {
        val fonts = result?.fonts.orEmpty().filter { !it.name.isNullOrEmpty() && !it.url.isNullOrEmpty() }
        val ownFont = FontNameUtils.languageToFontName(SDKInfo.getCallerInfo().language)
        val own = fonts.firstOrNull { it.name == ownFont }
        if (own != null && own.md5 == ComboFontManager.calcAssetsFontMD5(context, ownFont)) {
            ComboFontManager.useAssetsFont = true
        }
        fonts.forEach { font ->
            val name = font.name!!
            if (ComboFontManager.useAssetsFont && name == ownFont) return@forEach
            val path = "${ComboFontManager.getFontParentPath(context)}$name"
            val md5 = font.md5 ?: ""
            if (File(path).exists() && File(path).getMd5() == md5) {
                ComboFontManager.updateFontDownload(context, name, md5)
                return@forEach
            }
            DownloadHelper.getInstance().start(font.url!!, path, md5, object : DownloadHelper.DownloadCallback {
                override fun onSuccess(path: String) {
                    ComboFontManager.updateFontDownload(context, name, md5)
                }

                override fun onFailure(msg: String) {
                    LogUtils.w("font $name download failed: $msg")
                }
            })
        }
        ComboFontManager.cleanInvalidFonts(context)
    }

    override fun onFailure(errCode: Int, t: Throwable) {
        LogUtils.w("font list failed: $errCode ${t.message}")
    }
}
